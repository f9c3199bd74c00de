/*
 * Feedback screen where the user types a problem description and contact details and taps submit.
 * doFeedback rejects an empty field with an alert. Otherwise it starts the upload through
 * ServiceUtils.feedback, clears both fields, and shows a non-cancelable progress dialog. The
 * activity's Handler closes that dialog after 1200 ms, whether or not the request has finished.
 * The request outcome is only logged. The title bar's return view finishes the activity, and its
 * edit view is hidden and disabled.
 */
package com.lorvitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorlemex.Phone;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.Utils;
import com.lorvitor.https.ServiceUtils;
import com.mivoza.R;

import java.io.InputStream;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
    protected final String tag = "FeedbackActivity";

    private TextView mTitle;

    private EditText mContent;

    private EditText mContact;

    private Button mSubmit;

    private View mReturn;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_feedback);
        // Used only for postDelayed below; handleMessage adds no behaviour of its own.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

            }

        };
        initWidget();
    }

    private void initWidget() {
        mTitle = (TextView) findViewById(R.id.titlebar_title);
        mTitle.setText("意见反馈");
        mContent = (EditText) findViewById(R.id.feedback_content);
        mContact = (EditText) findViewById(R.id.feedback_contact);
        mSubmit = (Button) findViewById(R.id.feedback_submit);
        mReturn = findViewById(R.id.titlebar_return);
        View edit = findViewById(R.id.titlebar_edit);
        // INVISIBLE rather than GONE, so the edit view still takes its space in the title bar
        // layout.
        edit.setVisibility(View.INVISIBLE);
        edit.setEnabled(false);

        mSubmit.setOnClickListener(this);
        mReturn.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.titlebar_return_left))
                .setImageResource(R.drawable.return_v3);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_submit:
                doFeedback();
                break;
            case R.id.titlebar_return:
                finish();
                break;
            default:
                break;

        }
    }

    private void doFeedback() {
        String content = mContent.getText().toString();
        String contact = mContact.getText().toString();
        // With isT false, both null and "" count as missing. Whitespace-only input such as " " is
        // accepted.
        boolean isNull1 = isNull(content, false);
        boolean isNull2 = isNull(contact, false);
        if (isNull1 || isNull2) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            mBuilder.setTitle("提示");
            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            mBuilder.setMessage("请输入正确的反馈信息!");
            mBuilder.setPositiveButton("确定", null);
            mBuilder.setCancelable(false);
            mBuilder.show();
        } else {
            // The texts were already copied into local strings, so clearing the fields right after
            // this call does not affect what is sent.
            feedback(contact, content);
            mContent.setText("");
            mContact.setText("");
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("正在提交反馈信息,     \n感谢您的宝贵意见!");
            dialog.setCancelable(false);
            dialog.show();
            // The dialog is closed by this fixed 1200 ms timer, not by the request callbacks, so
            // closing it says nothing about success.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 1200);

        }
    }

    /**
     * Returns true for null, and for "" only when isT is false. For example, isNull("", false) is
     * true and isNull("", true) is false.
     */
    public static boolean isNull(String target, boolean isT) {
        return target == null || !isT && target.equals("");
    }

    /**
     * 反馈反馈信息到服务器
     *
     * @param contact
     *            反馈者 联系方式
     * @param problem
     *            问题描述内容
     */
    public void feedback(String contact, String problem) {
        // Sends the device IMEI from Phone.getIMEI along with the two texts. Success and failure
        // are only logged under tag.
        ServiceUtils.feedback(contact, problem, Phone.getIMEI(this),
                new OnHttpResult() {
                    @Override
                    public void onGetResult(InputStream is) {
                        Utils.log(tag, "反馈成功");
                    }
                }, new OnHttpError() {
                    @Override
                    public void onGetError(String error) {
                        Utils.log(tag, "反馈失败");
                    }
                });
    }

}
