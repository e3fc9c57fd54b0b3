/*
 * Sandbox login screen: it reads an ID and password, posts them through LoginConnection, and
 * reacts to the success, API-error or network-error callback. On success it saves the login-ID
 * preference and, when the caller asked for a result, stores the unique and secure IDs in
 * SandboxUserInfo and returns RESULT_OK with "inputId". Failures and cancels return
 * RESULT_CANCELED with a message under "loginErrorMessageFromPortalApp", but only when useOnResult
 * is true. A progress dialog is shown just before the request, and each callback that ends the
 * attempt dismisses it.
 */
package com.galratix.asdk.core.sandbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.asdk.R;
import com.galratix.asdk.core.sandbox.entity.SandboxUserInfo;
import com.galratix.asdk.core.sandbox.entity.SaveLoginInfo;
import com.galratix.asdk.core.store.DmmApiError;
import com.galratix.asdk.core.store.DmmListener;
import com.galratix.asdk.core.sandbox.login.LoginConnection;
import com.galratix.asdk.core.sandbox.login.LoginResult;
import com.galratix.asdk.core.util.DmmCommonUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * DMMゲーム認証画面
 *
 */
public class DmmSandboxLoginActivity extends Activity implements View.OnClickListener {

	//ログアウト成功メッセージ
	public static final String LOGOUT_SUCCESS = "ログアウトしました。";
	//ログアウト済みメッセージ
	public static final String LOGOUT_OFF = "ログアウト済みです。";
	
	//ログイン成功メッセージ
	public static final String LOGIN_SUCCESS = "ログインしました。";
	//ログインキャンセル
	public static final String CANCELD_LOGIN = "CANCELD_LOGIN";

	//ログインボタン
	private ImageButton loginButton;
	//closeボタン
    private Button closeBtn;
    //ログインテキスト
	private EditText loginText;
	//パスワードテキスト
	private EditText passwordText;

	/**
	 * Overwritten on each login attempt; loginId is later returned to the caller as "inputId".
	 */
	private String loginId;
	private String pass;
	//ダイアログ
    private ProgressDialog progressDialog;
	/**
	 * True only when the launching intent sets "loginActivityRefererUserOnResult"; when false, no
	 * path sets a result.
	 */
	private boolean useOnResult ;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//画面レイアウトをセット
		setContentView(R.layout.activity_sandbox_login);

		initViews();
		
        // Defaults to false, so starting this screen without the extra gives a plain login with no
        // result for the caller.
        useOnResult = getIntent().getBooleanExtra("loginActivityRefererUserOnResult",false);
	    updateSaveLoginStatus();
	}

	/**
	 * 画面表示時に画面のデータを取得
	 */
	private void initViews(){
		//ログインボタンを設定
		loginButton = (ImageButton) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
        //Closeボタンを設定
        closeBtn = (Button) findViewById(R.id.closebutton);
        closeBtn.setOnClickListener(this);

		//テキストボックス設定
		loginText = (EditText)findViewById(R.id.loginId);
		passwordText = (EditText)findViewById(R.id.loginPassword);
	}

	/**
	 *ログインボタン・Closeボタンのクリックイベント実装
	 */
	@Override
	public void onClick(View v) {
	    // Any exception thrown while building or sending the request is only printed, and the
	    // screen stays open.
	    if(v.getId()==R.id.loginButton){
            try {
                //サーバーログイン
                login();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(v.getId()==R.id.closebutton){
            // The fixed CANCELD_LOGIN text lets the caller tell a user cancel apart from a server
            // error.
            if(useOnResult){
                //ログインキャンセル判定のため、エラーメッセージを送る
                Intent intent = new Intent();
                intent.putExtra("loginErrorMessageFromPortalApp", CANCELD_LOGIN);
                setResult(RESULT_CANCELED, intent);
            }
            //activityをFinishさせる
        	finish();
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This only sets the cancel result; the superclass handling of the back key still runs
		// afterwards.
		if(keyCode==KeyEvent.KEYCODE_BACK && useOnResult ){
				//ログインキャンセル判定のため、エラーメッセージを送る
			    Intent intent = new Intent();
			    intent.putExtra("loginErrorMessageFromPortalApp", CANCELD_LOGIN);
				setResult(RESULT_CANCELED,intent);
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * サーバー認証処理
	 */
	private void login(){
		//ローカル変数
		Map<String, String> postDataMap ;
		DmmListener listener;
		
		//画面から値を取得
		loginId = loginText.getText().toString();
		pass = passwordText.getText().toString();
		
		//ログイン,パス必須チェック
		if(DmmCommonUtil.isEmpty(loginId) || DmmCommonUtil.isEmpty(pass)){
			((TextView)findViewById(R.id.loginAnnounce)).setText(getString(R.string.sandbox_login_empty));
			dismissLoading();
			return;
		}
		
		//postdateをhashMapに格納
		postDataMap = new HashMap<String, String>();
		// Only loginId and password come from the form; every other field is sent with a fixed
		// value.
		postDataMap.put("loginId", loginId);
		postDataMap.put("password", pass);
		postDataMap.put("jpStatus", "1");
		postDataMap.put("isAdult", "1");
		postDataMap.put("remoteAddress", "");
		postDataMap.put("loginKind", "dmmportal");
		postDataMap.put("httpAcceptLanguage", "ja");
		
		listener = new DmmListener<LoginResult>() {

			@Override
			public void onResponse( LoginResult response ) {
			    //成功時 後処理
				loginSuccessProc(response);
			}

			@Override
			public void onErrorResponse( DmmApiError error ) {
			    //エラー後処理
			    DmmApiError serverError = new DmmApiError(error.getErrorCode()); // 再作成
		        // ログイン失敗のメッセージ表示
		        ((TextView)findViewById(R.id.loginAnnounce)).setText(serverError.getErrorMessage());
                if(useOnResult){
                    //ログインキャンセル判定のため、エラーメッセージを送る
		          	Intent intent = new Intent();
		          	intent.putExtra("loginErrorMessageFromPortalApp",error.getErrorMessage());
               		setResult(RESULT_CANCELED,intent);
		        }
		        String errorUrl = error.getErrorUrl();
		        // A non-empty error URL opens in a viewer and this screen finishes with the result
		        // set above.
		        if(!errorUrl.isEmpty()) {
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(errorUrl));
		            startActivity(intent);
		            finish();
		        }
		        //dialogを解除
		        dismissLoading();
			}
		};
		
		// Handles Volley transport failures such as an unreachable server; the screen stays open,
		// and any result set here is returned when it later finishes.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
                //認証が正しく実行できない。サーバへのアクセス不可など
				error.printStackTrace();
                if(useOnResult){
                    //ログインキャンセル判定のため、エラーメッセージを送る
		          	Intent intent = new Intent();
		          	intent.putExtra("loginErrorMessageFromPortalApp",error.getMessage());
               		setResult(RESULT_CANCELED,intent);
		        }
		        dismissLoading();
			}
			
		};
		
		// The dialog is shown only after input passes validation, so every path that reaches a
		// callback has a dialog to dismiss.
		showLoading();

		LoginConnection<LoginResult> request = new LoginConnection<LoginResult>(this, postDataMap, LoginResult.class, listener , errorListener);
        request.connection();
	}

    /**
     * サーバー接続成功時処理
     */
    private void loginSuccessProc(LoginResult loginResult) {
		//login idの保存
		saveLoginId();
        if(useOnResult){
        	// These are the IDs DmmSandboxAuthenticationActivity reads back to confirm the login
        	// succeeded.
        	String uniqueId = loginResult.getData().getUniqueId();
	        String secureId = loginResult.getData().getSecureId();
					        
	        SandboxUserInfo userInfo = new SandboxUserInfo(this);
	        userInfo.setUniqueId(uniqueId);
	        userInfo.setSecureId(secureId);
					        
            //ログイン完了判定のため、入力IDを送る
			Intent intent = new Intent();
			intent.putExtra("inputId", loginId);
			setResult(RESULT_OK, intent);
		}
	    Toast.makeText(getApplicationContext(), LOGIN_SUCCESS, Toast.LENGTH_LONG).show();
	    //dialogを解除
	    dismissLoading();
	    finish();

    }
    
    /**
     * Login ID保存
     */
    private void saveLoginId() {
    	//ログイン情報チェックボックス
    	boolean chkFlg = ((CheckBox)findViewById(R.id.loginChkSaveId)).isChecked();
    	// The ID is stored only when the box is checked and the field is non-empty; otherwise null
    	// is stored. The checkbox state is saved separately in every case.
    	SaveLoginInfo saveLogin = new SaveLoginInfo(this.getApplicationContext());
    	
    	if(chkFlg && !DmmCommonUtil.isEmpty(loginText.getText().toString())){
    	    //Login IDの保存
    		saveLogin.setSaveLoginId(loginText.getText().toString());
    		
    	}else{
    		//nullの保存
    		saveLogin.setSaveLoginId(null);
    	}
    	saveLogin.setSaveLoginIdCheck(chkFlg);
    }

	private void updateSaveLoginStatus(){
    	// ログインIDを読み込む
  		SaveLoginInfo saveLogin = new SaveLoginInfo(this.getApplicationContext());
  		CheckBox saveCheckBox = (CheckBox)findViewById(R.id.loginChkSaveId);
    	EditText inputIdField = (EditText) findViewById(R.id.loginId);
        //ログイン情報保持チェック判定
    	if(saveLogin.getSaveLoginIdCheck()){
    		saveCheckBox.setChecked(true);
    	}else{
    		saveCheckBox.setChecked(false);
    	}
      	String id = saveLogin.getSaveLoginId();
  		if(saveCheckBox.isChecked() && !DmmCommonUtil.isEmpty(id)){
  			inputIdField.setText(id);
  		}else{
  			inputIdField.setText("");
  		}
	}
  	
	/**
	 * ダイアログ表示
	 */
	protected void showLoading() {
		// The dialog is created once and reused across attempts; touching outside it does not
		// close it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.sandbox_dialog_msg_loading));
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	/**
	 * ダイアログの解除
	 */
	protected void dismissLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
