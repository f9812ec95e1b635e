package common;

import android.util.Base64;

import cgi.CgiRequest;

import com.google.protobuf.MessageLite;

/**
 * Builds the DVR's CGI requests: the query is "req=" and the URL-safe base64 of a
 * CgiRequest.Request that wraps the payload.
 */
public class CommonRequestUtil {
    public static String buildQuery(ProtoBufDVRInfo.DVRInfo dvrInfo, CgiRequest.Mode mode, CgiRequest.User user, MessageLite payload) {
        CgiRequest.Request request = CgiRequest.Request.newBuilder()
                .setMode(mode)
                .setUser(user)
                .setData(payload.toByteString())
                .build();
        return "req=" + Base64.encodeToString(request.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String getCgiUrl(ProtoBufDVRInfo.DVRInfo dvrInfo) {
        return "http://" + dvrInfo.getAddress() + ":" + dvrInfo.getPort() + "/cgi";
    }
}
