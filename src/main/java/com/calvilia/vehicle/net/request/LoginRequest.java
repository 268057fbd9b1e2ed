package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Logs in. Without setters it sends the stored account and password, which is how StartApp's
 * auto login, the re-login of HttpRequest and the push service use it. This base hands errors to
 * callbacks without a progress dialog too, so StartApp's silent callback hears a failed login.
 */
public class LoginRequest extends HttpRequest<HttpResult> {
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 0 logs in with the password, 1 with the SMS code sent in its place.
     */
    public void setAuthMethod(int authMethod) {
        this.authMethod = authMethod;
    }

    private String userName;
    private String password;
    private int authMethod;

    public LoginRequest(Context context) {
        super(context);
        User user = Settings.getUser();
        userName = user.getAccount();
        password = user.getPassword();
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        params.put("auth_method", authMethod);
        return ApiService.getApi(context).login(params);
    }
}
