// Stand-in for the SMS modem, a device: it prints each mobile number and text it is handed.
package sms;

public class SmsModem {

	public static void send(String mobile, String text) {
		System.out.println("SMS to " + mobile + ": " + text);
	}
}
