/*
 * Extends Retrofit's Gson converter so that three reply types skip Gson binding: String is read as
 * text, Bitmap is decoded straight from the byte stream, and JsonObject is parsed from the text
 * into a Gson tree. Any other type falls through to the Gson conversion. For these three types,
 * any I/O failure, and for JsonObject any parse failure, surfaces as a ConversionException, which
 * Retrofit reports as a failed call.
 */
package com.calvilia.vehicle.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class ApiConverter extends GsonConverter {
    public ApiConverter(Gson gson) {
        super(gson);
    }

    public ApiConverter(Gson gson, String charset) {
        super(gson, charset);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        if (type.equals(String.class)) {
            try {
                return toString(body.in());
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        } else if (type.equals(Bitmap.class)) {
            try {
                return toBitmap(body);
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        } else if (type.equals(JsonObject.class)) {
            // A body that is not JSON fails the conversion.
            try {
                String jsonString = toString(body.in());
                JsonParser parser = new JsonParser();
                return parser.parse(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ConversionException(e);
            }
        }
        return super.fromBody(body, type);
    }

    /**
     * BitmapFactory returns null rather than throwing when the bytes do not decode as an image, so
     * a Bitmap endpoint can yield null.
     */
    private static Bitmap toBitmap(TypedInput body) throws IOException {
        return BitmapFactory.decodeStream(body.in());
    }

    /**
     * Reads line by line and appends the platform line separator after each line, so a body
     * "a\r\nb" comes back as "a\nb\n" on Android. The reader uses the platform default charset,
     * not the converter's charset.
     */
    private static String toString(InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String ln = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(ln);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the reader also closes the body stream, so the stream cannot be read again
            // after this.
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }
}
