/*
 * Fetches the Sina Weibo profile for the stored OAuth token, saves it into the locally stored
 * User, and can also bind that account to a server user. run starts the request with this object
 * as both result and error callback. onGetResult parses the profile into User, then either starts
 * bindSina_relateLogin or reports success with a null user. In the bind step, the server user id
 * is stored and the Sina name, icon and description are copied into the main profile fields before
 * the listener gets the User. JSON failures and HTTP errors end the flow without calling the
 * listener.
 */
package com.lorvitor;

import android.content.Context;

import com.dorlemex.StreamUtils;
import com.dorlemex.net.OnHttpError;
import com.dorlemex.net.OnHttpResult;
import com.lorvitor.app.AccessTokenKeeper;
import com.lorvitor.app.User;
import com.lorvitor.commonutils.SinaUtils;
import com.lorvitor.https.ServiceUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSinaUserInfo implements OnHttpResult, OnHttpError, Runnable {
    /**
     * Callback for a finished bind: null means only the Sina profile was stored, and non-null
     * means the account was also bound to a server user.
     */
    public interface BindSinaOK {
        /**
         * @param user null 只是用户授权新浪成功无关联登录，否则关联登录成功
         */
        void bindok(User user);
    }

    private Context context;
    private Oauth2AccessToken token;
    private BindSinaOK listener;

    private boolean mRelateLogin = true;

    public GetSinaUserInfo(Context context, BindSinaOK listener,
                           boolean relateLogin) {
        this.context = context;
        this.listener = listener;
        // The token is read once here; run uses this snapshot, not the value stored later.
        token = AccessTokenKeeper.readAccessToken(context);
        this.mRelateLogin = relateLogin;
    }

    @Override
    public void onGetResult(InputStream is) {
        JSONObject obj;
        String result = StreamUtils.stream2String(is);
        try {
            obj = new JSONObject(result);
            User ur = User.readUserInfo(context);
            SinaUtils.parseSinaInfo(ur, obj);
            User.writeUserInfo(context, ur);
            // relateLogin chosen at construction decides between binding to a server user and
            // reporting a plain authorization with null.
            if (mRelateLogin)
                bindSina_relateLogin();
            else if (listener != null) {
                listener.bindok(null);
            }
        } catch (JSONException e) {
            return;
        }

    }

    /**
     * 关联新浪账户登录
     */
    private void bindSina_relateLogin() {
        OnHttpResult okListener = new OnHttpResult() {

            @Override
            public void onGetResult(InputStream is) {
                int id;
                String result = StreamUtils.stream2String(is);
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONArray usersVOList = obj.getJSONArray("usersVOList");
                    // Only the first entry of usersVOList is used. An empty array throws
                    // JSONException and ends the flow with no callback.
                    JSONObject obj2 = usersVOList.getJSONObject(0);
                    id = obj2.getInt("userid");
                    // Read again so the Sina fields written by the outer onGetResult are present
                    // before they are copied into the main fields.
                    User ur = User.readUserInfo(context);
                    ur.id = id;
                    ur.name = ur.sina_name;
                    ur.screen_name = ur.sina_name;
                    ur.iconurl = ur.sina_iconurl;
                    ur.desc = ur.sina_desc;
                    User.writeUserInfo(context, ur);
                    if (listener != null)
                        listener.bindok(ur);

                } catch (JSONException e) {
                    return;
                }

            }

        };

        User ur = User.readUserInfo(context);
        // sina_id is concatenated with "" so it is sent as a string. This object is the error
        // callback, so a failed bind ends silently.
        ServiceUtils.bindUser(ur.sina_id + "", ur.sina_desc, ur.sina_iconurl,
                ur.sina_name, ur.gender, 0, okListener, this);

    }

    @Override
    public void run() {
        // Must run after a token has been saved, since token is dereferenced here.
        SinaUtils.getUserInfo(token.getUid(), token.getToken(), this, this);

    }

    @Override
    public void onGetError(String msg) {

    }

}
