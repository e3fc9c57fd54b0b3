/*
 * Unchecked exception that getSettings throws while no settings have been stored by initialize.
 */
package com.galratix.asdk.api;

/**
 * SDKが初期化される前にその値を使おうとしたことを表します。
 */
public class DmmSdkNotInitializedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DmmSdkNotInitializedException() {
		super("DmmSdk is not initialized.");
	}
}
