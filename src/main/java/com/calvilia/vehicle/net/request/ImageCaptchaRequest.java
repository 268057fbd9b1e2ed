/*
 * Fetches the image captcha as a Bitmap through getImageCaptcha; since the result is not an
 * HttpResult, it bypasses HttpRequest's status checks.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvilia.vehicle.net.ApiService;

public class ImageCaptchaRequest extends HttpRequest<Bitmap> {
    public ImageCaptchaRequest(Context context) {
        super(context);
    }

    @Override
    protected Bitmap onApi() throws Exception {
        return ApiService.getApi(context).getImageCaptcha();
    }
}
