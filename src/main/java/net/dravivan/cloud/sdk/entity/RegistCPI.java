/*
 * Plain holder for a registered CPI's package, parameters, status and registration time.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.HashMap;

/**
 * 登録済みCPIです。statusが"2"なら計測済みです。
 */
public class RegistCPI {

	public String pkg;
	public HashMap<String, String> params;
	public String status;
	public String registTime;
}
