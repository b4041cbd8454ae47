package com.welvifen.ru;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The instant-start receipt: written after a finished update run, it lets the next start offer
 * Play at once while the release is checked in the background.
 */
final class PreparedClient {
    static final class Ready {
        /** The decoded manifest signature of the release the receipt describes. */
        final byte[] signature;
        final long bytes;
        final long files;

        Ready(byte[] signature, long bytes, long files) {
            this.signature = signature;
            this.bytes = bytes;
            this.files = files;
        }
    }

    private PreparedClient() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), ".launcher/prepared-client.json");
    }

    static void save(Context context, String abi, long bytes, long files, byte[] signatureText)
            throws Exception {
        JSONObject receipt = new JSONObject()
                .put("abi", abi)
                .put("bytes", bytes)
                .put("files", files)
                .put("signature", new String(signatureText, StandardCharsets.US_ASCII).trim());
        AtomicFiles.writeJson(file(context), receipt);
    }

    static void invalidate(Context context) throws Exception {
        File receipt = file(context);
        if (receipt.exists() && !receipt.delete()) throw new java.io.IOException("RECEIPT_REMOVE");
    }

    /** The receipt must be for the ABI the updater picks; a device with none has no receipt. */
    static Ready read(Context context) {
        try {
            JSONObject receipt = new JSONObject(new String(
                    AtomicFiles.readBytes(file(context), 65_536), StandardCharsets.UTF_8));
            String abi = StreamingUpdate.abi();
            byte[] signature = Base64.decode(receipt.getString("signature"), Base64.DEFAULT);
            long bytes = receipt.getLong("bytes");
            long files = receipt.getLong("files");
            if (!receipt.getString("abi").equals(abi) || signature.length == 0 || bytes < 0
                    || files < 1) {
                return null;
            }
            return new Ready(signature, bytes, files);
        } catch (Exception error) {
            return null;
        }
    }
}
