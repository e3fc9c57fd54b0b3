/*
 * Base activity that builds a common title bar into a subclass's layout and reports the activity's
 * life to DmmSdk as TaskEvents. onCreate first drops the window title, then lets the subclass set
 * its content through onCreateInternal, and only then finds and fills the title holder, progress
 * bar and close button. Every dispatchTaskEvent overload ends in the four-argument form, which
 * tags the event with this activity. finish adds the theme's close animation, and the auth
 * callbacks store the returned token and user id in the SDK settings.
 */
package com.galratix.asdk.api.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.TaskEvent;
import com.galratix.asdk.core.DmmSdkCore;

import java.util.Map;

import com.galratix.asdk.core.anystore.ui.DmmGamesActivity;

/**
 * すべてのActivityは、このクラスから派生させてください。
 */
public abstract class DmmBaseActivity extends DmmGamesActivity {

    /** プログレスバー */
    private ProgressBar progressBar;

    /**
     * リソースの種別と名前からリソースIDを取得します。
     *
     * @param type リソースの種別
     * @param name リソース名
     * @return リソースID
     */
    protected int getIdentifier(final String type, final String name) {
        // The arguments are swapped into the order Resources.getIdentifier expects (name, type,
        // package), and the lookup uses this app's package. It returns 0 when no resource matches.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * 画面にあるタイトルを提供するクラスタイプを取得します。
     *
     * @return タイトルを提供するクラスタイプ
     * @see DmmSdk
     * @see TaskEvent
     */
    protected abstract int getClassType();

    /**
     * 内部生成用継承メソッド
     *
     * @param savedInstanceState
     */
    protected abstract void onCreateInternal(Bundle savedInstanceState);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content view is set, so it comes before
        // onCreateInternal, where the subclass is expected to set its layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        onCreateInternal(savedInstanceState);

        // The title_holder, title_progress, btn_close and txt_title lookups only work after
        // onCreateInternal has set a layout. Inflating with a parent attaches common_title_bar
        // inside the holder, and layouts without a holder get no bar.
        ViewGroup container = (ViewGroup) findViewById(R.id.title_holder);
        if (container != null) {
            getLayoutInflater().inflate(R.layout.common_title_bar, container);
        }

        // Without the title bar there is no progress bar either.
        progressBar = (ProgressBar) findViewById(R.id.title_progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        View btnClose = findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onCloseButtonClick();
                }
            });
        }

        // Sends the activity's current title through the override below, so the freshly inflated
        // txt_title shows it.
        setTitle(getTitle());
        // EVENT_OPEN is sent last, after the title bar, progress bar and close button are ready,
        // so listeners see a fully built screen.
        dispatchTaskEvent(TaskEvent.EVENT_OPEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dispatchTaskEvent(TaskEvent.EVENT_DESTROY);
    }

    // -- パラメータ付きイベント発行

    /**
     * アクティビティ限定のイベント発行
     *
     * @param eventID イベントID
     */
    protected void dispatchTaskEvent(final int eventID) {
        // Each overload fills the missing parts with null or EVENT_ERROR and passes on, ending in
        // the four-argument form.
        dispatchTaskEvent(eventID, null, null);
    }

    /**
     * アクティビティ限定のイベント発行
     *
     * @param eventID    イベントID
     * @param parameters パラメータ
     */
    protected void dispatchTaskEvent(final int eventID, final Map<String, Object> parameters) {
        dispatchTaskEvent(eventID, parameters, null);
    }

    /**
     * アクティビティ限定のイベント発行
     *
     * @param cause 例外理由
     */
    protected void dispatchTaskEvent(final Exception cause) {
        // Both exception overloads always send EVENT_ERROR.
        dispatchTaskEvent(TaskEvent.EVENT_ERROR, null, cause);
    }

    /**
     * アクティビティ限定のイベント発行
     *
     * @param parameters パラメータ
     * @param cause      例外理由
     */
    protected void dispatchTaskEvent(final Map<String, Object> parameters, final Exception cause) {
        dispatchTaskEvent(TaskEvent.EVENT_ERROR, parameters, cause);
    }

    /**
     * アクティビティ限定のイベント発行
     *
     * @param eventID    イベントID
     * @param parameters パラメータ
     * @param cause      例外理由
     */
    protected void dispatchTaskEvent(final int eventID, final Map<String, Object> parameters,
            final Exception cause) {
        // Uses the subclass's getClassType as the event's class type.
        dispatchTaskEvent(getClassType(), eventID, parameters, cause);
    }

    /**
     * アクティビティ限定のイベント発行
     *
     * @param classType  文脈のクラスタイプ
     * @param eventID    イベントID
     * @param parameters パラメータ
     * @param cause      例外理由
     */
    protected void dispatchTaskEvent(final int classType, final int eventID,
            final Map<String, Object> parameters, final Exception cause) {
        TaskEvent event = new TaskEvent(classType, eventID);
        // KEY_ACTIVITY is always set first. The exception is added only when non-null, and the
        // caller's map is copied last, so a caller entry with the same key replaces either one.
        event.getParameters().put(TaskEvent.KEY_ACTIVITY, this);
        if (cause != null) {
            event.getParameters().put(TaskEvent.KEY_EXCEPTION, cause);
        }
        if (parameters != null) {
            event.getParameters().putAll(parameters);
        }

        DmmSdk.dispatchTaskEvent(event);
    }

    // -- イベントを受けるコンポーネント

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);

        TextView textView = (TextView) findViewById(R.id.txt_title);
        if (textView != null) {
            // A null title shows as empty text, and screens without txt_title still get the window
            // title from super.
            if (title == null) {
                textView.setText("");
            } else {
                textView.setText(title);
            }
        }
    }

    /**
     * 管理画面の「閉じる」イベント<br>
     * 「戻る」ボタンではなく、最上層パネルの「閉じる」イベントです。
     */
    protected void onCloseButtonClick() {
        // The CANCELED result is set before finish so the calling activity receives it, and
        // EVENT_CANCEL is sent before the activity closes.
        setResult(RESULT_CANCELED);
        dispatchTaskEvent(TaskEvent.EVENT_CANCEL);
        finish();
    }

    // -- 出入りのアニメーション処理

    /**
     * @return プログレスバー
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void finish() {
        super.finish();
        // 閉じるアニメーションをセット
        TypedArray typedArray = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowAnimationStyle}
        );
        // First reads the theme's windowAnimationStyle, then reads the close-enter and close-exit
        // animations from that style. A 0 default means "no animation" if any attribute is
        // missing.
        int windowAnimationStyleResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        typedArray = getTheme().obtainStyledAttributes(
                windowAnimationStyleResId,
                new int[]{
                        android.R.attr.activityCloseEnterAnimation,
                        android.R.attr.activityCloseExitAnimation});
        int activityCloseEnterAnimation = typedArray.getResourceId(0, 0);
        int activityCloseExitAnimation = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // overridePendingTransition takes effect only when called right after finish, which is why
        // it follows super.finish.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    @Override
    public void onDmmAuthSuccess(String consumerToken, String userId) {

        // The consumer token is stored as the unique id and the user id as the secure id; the
        // automatic-auth success path below does the same.
        DmmSdkCore.getSettings().setUniqueId(consumerToken);
        DmmSdkCore.getSettings().setSecureId(userId);
    }

    @Override
    public void onDmmAuthFailed(String resultCode) {

    }

    @Override
    public void onDmmAutoAuthSuccess(String consumerToken, String userId) {

        DmmSdkCore.getSettings().setUniqueId(consumerToken);
        DmmSdkCore.getSettings().setSecureId(userId);
    }

    @Override
    public void onDmmAutoAuthFailed(String resultCode) {

    }

}
