package com.vallatec.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Genuine-copy check: the APK must be signed with the maker's certificate only.
 */
final class Integrity {

    /** SHA-256 of the maker's signing certificate, lowercase hex. */
    private static final String MAKER_CERT_SHA256 =
            "ca767ec935d6a3bc3a6b24f280cfedf42aa2a17a9dd0968e634a6b9809627617";

    private Integrity() {
    }

    /** True only when every signing certificate of this package is the maker's; any failure refuses. */
    static boolean genuine(Context c) {
        try {
            Signature[] signers = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signers == null || signers.length == 0) return false;
            for (Signature s : signers) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(s.toByteArray())) {
                    hex.append(String.format("%02x", b));
                }
                if (!MAKER_CERT_SHA256.equals(hex.toString())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
