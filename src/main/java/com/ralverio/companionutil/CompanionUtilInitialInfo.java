/*
 * Holds the settings the session service needs: client id and secret, a server environment
 * selector and a sign-in screen switch, with defaults set in the constructor. Public setters let
 * the app fill it in, getters and setSigninType are protected, and clone returns an independent
 * copy.
 */
package com.ralverio.companionutil;

/**
 * CompanionUtilSessionService使用に必要な情報を保持する。
 */
public class CompanionUtilInitialInfo implements Cloneable {
    /** 本番環境設定 */
	public static final int SERVER_ENVIRONMENT_PRODUCTION = 0;

	/** Debug */
	public static final int SERVER_ENVIRONMENT_DEVELOPMENT = 1;
	
	/** Internal Debug */
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT = 2; 
	
	/** Debug2 */
	static final int SERVER_ENVIRONMENT_DEVELOPMENT2 = 3;
	
	/** client id */
	private String clientId;

	/** client secret */
	private String clientSecret;

	/** サーバー環境設定 */
	private int server;

	/** サインイン画面切り替えフラグ */
	private boolean signinType;

	/**
	 * コンストラクタ<br>
	 */
	public CompanionUtilInitialInfo() {
		super();

		this.clientId = "";
		this.clientSecret = "";
		// The defaults are empty credentials, the production environment and signinType false, so
		// a new object holds no null strings.
		this.server = SERVER_ENVIRONMENT_PRODUCTION;
		this.signinType = false;

	}

	@Override
	public CompanionUtilInitialInfo clone() {
		CompanionUtilInitialInfo cloned = null;

		try {
			// Object.clone copies each field; they are Strings and primitives, so the copy shares
			// nothing mutable with the original. On CloneNotSupportedException the error is logged
			// and null is returned.
			cloned = (CompanionUtilInitialInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			CompanionUtilLogUtil.e("CompanionUtilInitialInfo.clone() " + e.getClass());
		}

		return cloned;
	}

	/**
	 * クライアントID取得
	 *
	 * @return クライアントID
	 */
	protected String getClientId() {
		return	this.clientId;
	}


	/**
	 * クライアントシークレット取得
	 *
	 * @return クライアントシークレット
	 */
	protected String getClientSecret() {
		return	this.clientSecret;
	}


	/**
	 * サーバー取得
	 *
	 * @return サーバー
	 */
	protected int getServer() {
		return	this.server;
	}
	
	/**
	 * サーバー名取得
	 *
	 * @return サーバー名
	 */
	protected String getServerName() {
		String serverName = "";
		// SERVER_ENVIRONMENT_PRODUCTION has no case of its own and falls to the default, as any
		// unrecognised value does.
		switch(this.server){
		case SERVER_ENVIRONMENT_DEVELOPMENT:
			serverName = "sp-int";
			break;
		case SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT:
			serverName = "e1-np";
			break;
		case SERVER_ENVIRONMENT_DEVELOPMENT2:
			serverName = "prod-qa";
			break;
		default:
			serverName = "np";
			break;
		}
		return serverName;
	}
	
	/**
	 * サインイン画面呼び出しタイプ取得
	 *
	 * @return サインイン画面呼び出しタイプ
	 */
	protected boolean getSigninType() {
		return this.signinType;
	}

	/**
	 * クライアントIDセット
	 * @param clientId
	 *
	 */
	public  void setClientId(String clientId) {
		this.clientId = clientId;
	}

	
	/**
	 * クライアントシークレットセット
	 * @param clientSecret
	 *
	 */
	public  void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	
	/**
	 * サーバーセット
	 * @param server
	 *
	 */
	public  void setServer(int server) {
		// Any int is accepted without a check; a value outside the constants acts like production
		// in getServerName.
		this.server = server;
	}

	
	/**
	 * サインイン画面呼出しタイプセット
	 *
	 */
	protected void setSigninType(boolean signinType) {
		this.signinType = signinType;
	}

}
