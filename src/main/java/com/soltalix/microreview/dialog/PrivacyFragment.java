/*
 * Shows a full-screen consent dialog whose text turns the two agreement titles into tappable links
 * that open SystemWebActivity. onCreateView inflates the layout, binds the views and calls
 * protocol() to build the styled text. It also wires three exits: the agree button stores a flag
 * in the "Splash" preferences and replaces the host with MainActivity, the close button ends the
 * process, and the back key goes through exitApp(), which needs two presses within two seconds.
 */
package com.soltalix.microreview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.soltalix.microreview.MainActivity;
import com.soltalix.microreview.R;
import com.soltalix.microreview.SystemWebActivity;

public class PrivacyFragment extends DialogFragment {

    TextView title;
    TextView next;
    TextView tvContent;
    TextView close;
    LinearLayout rootView;
    /**
     * Each bracketed title occurs twice in this text, and protocol() links the first and last
     * occurrence of each; the text must keep both titles, otherwise indexOf returns -1 and setSpan
     * throws.
     */
    private String protocolText = "感谢您信任并使用微评。\n"
            + "我们将通过《服务协议》和《隐私政策》帮助您了解我们收集、使用、存储和共享个人信息情况以及您享有的相关权利。特向您说明如下：\n"
            + "1、在您使用微评浏览服务时，我们将收集您的设备信息、操作日志及浏览记录等信息。\n"
            + "2、在您使用微评发布内容、分享、评论、收藏等服务时，我们需要获取您设备的相册权限、位置权限等信息。\n"
            + "3、您可以在相关页面访问、修改、删除您的个人信息或管理您的授权。\n"
            + "4、我们会采用行业内领先的安全技术来保护您的个人信息。未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。\n"
            + "您可以通过阅读完整版《服务协议》和《隐私政策》了解详细信息。\n\n"
            + "如您同意，请点击下方按钮开始接受我们的服务。";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                                     ViewGroup container,
                             @Nullable
                                     Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        View view = inflater.inflate(R.layout.fragment_dialog_privacy, container, false);
        title = view.findViewById(R.id.title);
        tvContent = view.findViewById(R.id.content);
        next = view.findViewById(R.id.next);
        close = view.findViewById(R.id.close);
        rootView = view.findViewById(R.id.root_view);
        rootView.setOnClickListener(null);
        protocol();
        // This listener replaces the default back handling, so back never cancels the dialog and
        // the user must agree, close or exit.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {//表示按返回键 时的操作
                    // Back arrives as a down and an up event; only the down calls exitApp, so one
                    // press counts once, while both events are consumed by returning true.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        exitApp();
                    }
                    return true;
                }
                return false;
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is read before dismiss() so that the same host is used for the
                // preferences write and the launch.
                FragmentActivity activity = getActivity();
                dismiss();
                if (activity != null) {
                    try {
                        // commit() writes synchronously, so the flag is stored before the host
                        // finishes; a failed write is only logged and the user still proceeds.
                        activity.getSharedPreferences("Splash", Context.MODE_PRIVATE).edit().putBoolean("start_page", true).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    // Finishing the host means back from MainActivity does not return to the
                    // consent screen.
                    activity.finish();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process at once, without dismissing the dialog or finishing the
                // activity.
                System.exit(0);
            }
        });

        return view;
    }

    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press
     * always fall outside the window.
     */
    private long exitTime = 0;

    public void exitApp() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at time t shows the toast and sets exitTime to t; a second press at
        // t+1500 ms exits, while one at t+2500 ms shows the toast again and restarts the window.
        if (currentTime - exitTime > 2000) {
            Toast.makeText(getContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    /**
     * 为《服务协议》和《隐私政策》设置下划线、颜色和点击跳转
     */
    private void protocol() {
        // indexOf and lastIndexOf pick the first and second occurrence of each title; with only
        // one occurrence both indexes would match and the same range would get every span twice.
        int firstIndex = protocolText.indexOf("《服务协议》");
        int secondIndex = protocolText.indexOf("《隐私政策》");
        int thirdIndex = protocolText.lastIndexOf("《服务协议》");
        int fourthIndex = protocolText.lastIndexOf("《隐私政策》");
        SpannableString spannableString = new SpannableString(protocolText);
        spannableString.setSpan(new UnderlineSpan(), firstIndex, firstIndex + "《服务协议》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), secondIndex, secondIndex + "《隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The explicit color span gives the link its color, because updateDrawState below only
        // turns on underline and so skips the default link color of ClickableSpan.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0062E6")), firstIndex, firstIndex + "《服务协议》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Tapping the first agreement title opens the agreement page with type protocol; the
        // privacy-policy spans use type policy.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(final TextPaint ds) {//设置是否有下划线
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                SystemWebActivity.start(getActivity(), "https://www.sample-site.example/agreement.html?type=protocol");
            }
        }, firstIndex, firstIndex + "《服务协议》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0062E6")), secondIndex, secondIndex + "《隐私政策》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(final TextPaint ds) {//设置是否有下划线
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                SystemWebActivity.start(getActivity(), "https://www.sample-site.example/agreement.html?type=policy");
            }
        }, secondIndex, secondIndex + "《隐私政策》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // The same three spans are repeated for the second occurrence of each title near the end
        // of the text.
        spannableString.setSpan(new UnderlineSpan(), thirdIndex, thirdIndex + "《服务协议》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), fourthIndex, fourthIndex + "《隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0062E6")), thirdIndex, thirdIndex + "《服务协议》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(final TextPaint ds) {//设置是否有下划线
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                SystemWebActivity.start(getActivity(), "https://www.sample-site.example/agreement.html?type=protocol");
            }
        }, thirdIndex, thirdIndex + "《服务协议》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0062E6")), fourthIndex, fourthIndex + "《隐私政策》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(final TextPaint ds) {//设置是否有下划线
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                SystemWebActivity.start(getActivity(), "https://www.sample-site.example/agreement.html?type=policy");
            }
        }, fourthIndex, fourthIndex + "《隐私政策》".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps in the TextView to the ClickableSpans, so without it the
        // titles would be styled but not clickable; the transparent highlight hides the
        // pressed-link color.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setHighlightColor(Color.TRANSPARENT);
        tvContent.setText(spannableString);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
