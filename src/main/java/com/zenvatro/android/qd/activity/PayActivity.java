/*
 * Shows no screen: onCreate hands the order map from the payMap extra to PayService.pay and
 * finishes at once. It returns the status plus out_trade_no and productId under result code 10.
 */
package com.zenvatro.android.qd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.pay.PayService;

import java.util.HashMap;

// 支付界面:将订单交给支付服务,并把支付结果返回调用者
public class PayActivity extends Activity
{
	@SuppressWarnings("unchecked") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HashMap<String, Object> payMap = (HashMap<String, Object>) getIntent().getSerializableExtra("payMap");
		
		Intent data = new Intent();
		data.putExtra("payResultStatus", PayService.pay(payMap));
		data.putExtra("out_trade_no", getValue(payMap, "out_trade_no"));
		data.putExtra("productId", getValue(payMap, "productId"));
		
		setResult(10, data);  // 结果码固定为10
		finish();
	}
	
	private static String getValue(HashMap<String, Object> payMap, String key) {
		Object value = payMap.get(key);
		// A missing key gives null, not the text "null".
		return value == null ? null : value.toString();
	}
}
