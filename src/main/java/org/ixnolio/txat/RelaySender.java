/*
 * Builds JSON bodies for chat messages and for delivered and read receipts, then posts them to a
 * relay through postWithRetry. postWithRetry signs each body with a header from
 * AppHelpers.buildAuthHeader, sends it, and returns a RelayResult with the HTTP status and
 * response text. A code of -1 means no HTTP status was obtained, either because building the body
 * failed or because every URL tried threw.
 */
package org.ixnolio.txat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import unnamed.AppHelpers;
import unnamed.RelayResult;

public class RelaySender {

    /**
     * Convenience overload that sends message type 1 with the given time and recipient id.
     */
    public static RelayResult sendToRelay(String url, String recipientFcmToken,
            String recipientTxatId, String senderTxatId, String senderPublicKey,
            String senderEmail,
            String senderFcmToken, String senderName, String senderAvatarUrl,
            String messageId, String ciphertext, long sentAtEpochSeconds, long recipientId) {
        return sendToRelay(url, recipientFcmToken, recipientTxatId,
                senderTxatId, senderPublicKey, senderEmail, senderFcmToken, senderName, senderAvatarUrl, messageId, ciphertext, sentAtEpochSeconds, recipientId, 1);
    }

    /**
     * Shortest overload: the zero time is replaced by the current time, and the zero recipient id
     * keeps the body at version 1 without recipientId.
     */
    public static RelayResult sendToRelay(String url, String recipientFcmToken,
            String recipientTxatId, String senderTxatId, String senderPublicKey,
            String senderEmail,
            String senderFcmToken, String senderName, String senderAvatarUrl,
            String messageId, String ciphertext) {
        return sendToRelay(url, recipientFcmToken, recipientTxatId,
                senderTxatId, senderPublicKey, senderEmail, senderFcmToken, senderName, senderAvatarUrl, messageId, ciphertext, 0L, 0L, 1);
    }

    /**
     * Any exception while building or sending is logged and turned into code -1, so callers never
     * get an exception from here.
     */
    public static RelayResult sendToRelay(String url, String recipientFcmToken,
            String recipientTxatId, String senderTxatId, String senderPublicKey,
            String senderEmail,
            String senderFcmToken, String senderName, String senderAvatarUrl,
            String messageId, String ciphertext, long sentAtEpochSeconds, long recipientId,
            int messageType) {
        try {
            JSONObject body = new JSONObject();
            // Version 2 is used only with a positive recipientId, which is then also included; a
            // zero or negative id gives version 1 and no recipientId field.
            body.put("v", recipientId > 0 ? "2" : "1");
            // org.json drops a key whose value is null, so a null token or id leaves that field
            // out of the body.
            body.put("recipientFcmToken", recipientFcmToken);
            body.put("recipientTxatId", recipientTxatId);
            body.put("senderTxatId", senderTxatId);
            body.put("senderPublicKey", senderPublicKey);
            // senderEmail is always present, as an empty string when null, while the optional
            // fields below are left out when null or empty.
            body.put("senderEmail", senderEmail != null ? senderEmail : "");
            if (senderFcmToken != null && !senderFcmToken.isEmpty()) {
                body.put("senderFcmToken", senderFcmToken);
            }
            if (senderName != null && !senderName.isEmpty()) {
                body.put("senderName", senderName);
            }
            if (senderAvatarUrl != null && !senderAvatarUrl.isEmpty()) {
                body.put("senderAvatarUrl", senderAvatarUrl);
            }
            body.put("messageId", messageId);
            body.put("ciphertext", ciphertext);
            body.put("msgType", messageType);
            body.put("sentAtEpochSeconds",
                    sentAtEpochSeconds > 0 ? sentAtEpochSeconds : System.currentTimeMillis() / 1000L);
            body.put("ttlSeconds", 3600);
            if (recipientId > 0) {
                body.put("recipientId", recipientId);
            }

            return postWithRetry(url, body);
        } catch (Exception e) {
            Log.e("RelaySender", "Failed to build/send message", e);
            return new RelayResult(-1, null);
        }
    }

    /**
     * POSTs to the relay, moving on to the URL from {@link AppHelpers#resolveUrl}
     * while no positive status code comes back.
     * Each attempt opens and closes its own HttpURLConnection.
     */
    public static RelayResult postWithRetry(String url, JSONObject body) {
        String currentUrl = url;
        while (currentUrl != null) {
            HttpURLConnection connection = null;
            RelayResult result;
            try {
                // The body is serialized once, so the bytes that are signed are exactly the bytes
                // that are written.
                byte[] postData = body.toString().getBytes("UTF-8");
                URL relayUrl = new URL(currentUrl);
                connection = (HttpURLConnection) relayUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                // Receipt bodies carry readerTxatId instead of senderTxatId, so this fallback
                // gives them a signing id too.
                String senderId = body.optString("senderTxatId", "");
                if (senderId.isEmpty()) {
                    senderId = body.optString("readerTxatId", "");
                }
                // The header covers the id, method, URL path and body bytes; when buildAuthHeader
                // returns null, the request goes out without it.
                String auth = AppHelpers.buildAuthHeader(senderId, "POST", relayUrl.getPath(), postData);
                if (auth != null) {
                    connection.setRequestProperty("X-TXaT-Auth", auth);
                }
                connection.setRequestProperty("X-TXaT-Build", String.valueOf(BuildConfig.VERSION_CODE));
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                // 10-second connect and read limits; a timeout throws and counts as a failed
                // attempt for this URL.
                connection.setReadTimeout(10000);

                try (OutputStream os = connection.getOutputStream()) {
                    os.write(postData);
                }

                int responseCode = connection.getResponseCode();
                String responseBody = null;
                InputStream is = null;
                try {
                    // Bodies of non-2xx responses come from the error stream, which may be null
                    // when the server sent no body.
                    if (responseCode >= 200 && responseCode < 300) {
                        is = connection.getInputStream();
                    } else {
                        is = connection.getErrorStream();
                    }
                    if (is != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so a multi-line response comes back joined
                        // into one string.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        responseBody = sb.toString();
                    }
                } catch (Exception ignored) { }

                // A failure while reading the body is ignored, so the status code is still
                // returned. Only 200 and 201 are logged as success; other codes, including 204,
                // are logged as warnings but returned the same way.
                if (responseCode != 200 && responseCode != 201) {
                    Log.w("RelaySender",
                            "Relay returned HTTP " + responseCode + " (" + currentUrl + ")");
                } else {
                    Log.d("RelaySender", "Relay OK: HTTP " + responseCode + " (" + currentUrl + ")");
                }
                result = new RelayResult(responseCode, responseBody);
            } catch (Exception e) {
                Log.e("RelaySender", "Failed to POST relay (" + currentUrl + ")", e);
                result = new RelayResult(-1, null);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Any HTTP status ends the loop, even 4xx or 5xx; only thrown exceptions, with code
            // -1, move on to another URL.
            if (result.code > 0) {
                return result;
            }

            // The next URL is chosen from the original and the current one, and a null ends the
            // loop with -1. For example, if the first URL times out, the one returned here is
            // tried, and if it answers 503, that 503 is returned.
            currentUrl = AppHelpers.resolveUrl(url, currentUrl);
        }
        return new RelayResult(-1, null);
    }

    /**
     * Shared builder for receipt messages (txat.delivered / txat.read).
     */
    public static RelayResult buildAndSendReceipt(String action, String url,
            String recipientFcmToken,
            String readerTxatId, String readerPublicKey,
            String messageId, String ciphertext, long recipientId) {
        try {
            JSONObject body = new JSONObject();
            // Receipts always stamp the current time and carry no msgType, unlike message bodies.
            body.put("v", recipientId > 0 ? "2" : "1");
            body.put("type", action);
            body.put("recipientFcmToken", recipientFcmToken);
            body.put("readerTxatId", readerTxatId);
            body.put("readerPublicKey", readerPublicKey);
            body.put("messageId", messageId);
            body.put("ciphertext", ciphertext);
            body.put("sentAtEpochSeconds", System.currentTimeMillis() / 1000L);
            body.put("ttlSeconds", 3600);
            if (recipientId > 0) {
                body.put("recipientId", recipientId);
            }
            return postWithRetry(url, body);
        } catch (Exception e) {
            Log.e("RelaySender", "Failed to build/send " + action + " receipt", e);
            return new RelayResult(-1, null);
        }
    }

    /**
     * Delivered receipt: the same body as a read receipt, differing only in the type field.
     */
    public static RelayResult sendDeliveredReceipt(String url, String recipientFcmToken,
            String readerTxatId, String readerPublicKey, String messageId, String ciphertext,
            long recipientId) {
        return buildAndSendReceipt("txat.delivered", url, recipientFcmToken,
                readerTxatId, readerPublicKey, messageId, ciphertext, recipientId);
    }

    public static RelayResult sendReadReceipt(String url, String recipientFcmToken,
            String readerTxatId, String readerPublicKey, String messageId, String ciphertext,
            long recipientId) {
        return buildAndSendReceipt("txat.read", url, recipientFcmToken,
                readerTxatId, readerPublicKey, messageId, ciphertext, recipientId);
    }
}
