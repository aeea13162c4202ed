package com.example.pay;

import java.util.Map;

/**
 * Stand-in for the payment service (a billing service, not rebuilt here). It answers every order
 * unpaid; only a test's own call to setAnswer gives another status.
 */
public class PayService
{
	public static final String UNPAID = "0";

	private static String answer = UNPAID;

	public static String pay(Map<String, Object> order) {
		return answer;
	}

	public static void setAnswer(String status) {
		answer = status;
	}
}
