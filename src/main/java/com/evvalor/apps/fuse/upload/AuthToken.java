/*
 * Holds a QR code id, a creation timestamp and an app secret, travels as a Parcelable, and derives
 * a SHA-512 hex hash from the secret and timestamp.
 */
package com.evvalor.apps.fuse.upload;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthToken implements Parcelable
{
    public static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
    private static final String HASH_ALGORITHM = "SHA-512";
    /**
     * %1$s appears twice, so secret s and timestamp 1700 give the hash input "s__1700__s".
     */
    private static final String HASH_INPUT_FMT = "%1$s__%2$s__%1$s";

    public final String qrCodeId;
    public final String timeStamp;
    private final String appSecret;

    public AuthToken(String qrId, String secret)
    {
        qrCodeId = qrId;
        // Milliseconds since the epoch as decimal text, fixed at construction; a parceled copy
        // keeps it rather than taking a new time.
        timeStamp = Long.toString(System.currentTimeMillis());
        appSecret = secret;
    }

    private AuthToken(Parcel in)
    {
        qrCodeId = in.readString();
        timeStamp = in.readString();
        appSecret = in.readString();
    }

    public String getAuthHash()
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            // qrCodeId is not part of the input, and getBytes uses the platform default charset.
            byte[] hashInput = String.format(HASH_INPUT_FMT, appSecret, timeStamp).getBytes();
            byte[] hashOutput = digest.digest(hashInput);
            // A 64-byte digest is 128 hex digits; BigInteger drops leading zero bytes, so the
            // zero-padded width restores all 128 characters.
            String hashedString = String.format("%0128x", new BigInteger(1, hashOutput));
            return hashedString;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalArgumentException(String.format("Algorithm '%s' is not valid", HASH_ALGORITHM));
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the order the Parcel constructor reads.
        dest.writeString(qrCodeId);
        dest.writeString(timeStamp);
        dest.writeString(appSecret);
    }

    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>()
    {
        public AuthToken createFromParcel(Parcel in)
        {
            return new AuthToken(in);
        }

        public AuthToken[] newArray(int size)
        {
            return new AuthToken[size];
        }
    };

}
