/*
 * Validates input strings against fixed regular expressions. Each check returns false for null,
 * and String.matches requires the whole string to match.
 */
package com.calvilia.vehicle.utils;

public class RegexUtils {
	/**
	 * Accepts an optional leading 0, then 1 followed by ten more digits.
	 */
	private static final String REG_PHONE = "^0?1[0-9][0-9]{9}$";
	/**
	 * Accepts 0 plus a two-digit code starting with 1 or 2 or a three-digit code starting with 3
	 * to 9, then a hyphen and a 7- or 8-digit number whose first digit is 2 to 9.
	 */
	private static final String REG_TEL = "^0([12][0-9]|[3-9][0-9]{2})-[2-9][0-9]{6,7}$";
	/**
	 * 4位数字
	 */
	private static final String REG_CAPTCHA = "\\d{4}";
	/**
	 * 6-20位半角字母、数字或符号
	 */
	private static final String REG_PASSWORD = "[!\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\^_`{|}0-9a-zA-Z]{6,20}";

	public static boolean isPhoneNumber(String number) {
		return number != null && number.matches(REG_PHONE);
	}

	public static boolean isTelNumber(String number) {
		return number != null && number.matches(REG_TEL);
	}

	public static boolean isCaptcha(String captcha) {
		return captcha != null && captcha.matches(REG_CAPTCHA);
	}

	public static boolean isPassword(String password) {
		return password != null && password.matches(REG_PASSWORD);
	}
}
