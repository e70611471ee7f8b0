/*
 * Keeps the saved accounts in one in-memory list guarded by a single lock, and persists that list
 * to an encrypted file in the app's files directory. init must run first. It loads the native
 * library that supplies the key text, derives the AES-256 key, and reads the file into the list,
 * falling back to an empty list. addOrUpdate and remove change the list, rewrite the whole file
 * and restore the previous list when the write fails. They then tell the registered observer.
 * Accounts are turned into JSON by flexjson, with URLs stored as their text, and the JSON is
 * encrypted before it is written after a version header.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.auth.Authorization;
import com.midavel.tools.Asserts;
import com.midavel.tools.crypto.CryptoUtils;
import com.midavel.tools.io.IoUtils;
import com.getkeepsafe.relinker.ReLinker;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AccountStorage {
    /**
     * Header at the start of the file; readAccountsV2 rejects a file whose first bytes differ from
     * it.
     */
    private static final byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();

    /**
     * Guards reading and replacing the list; the observer is notified outside it.
     */
    private static final Object ACCOUNT_LIST_LOCK = new Object();
    /**
     * Set by init; both reading and writing build their ciphers from it.
     */
    private static SecretKeySpec storageSecretKeySpec;
    private static File accountStoragePath;
    /**
     * Null until init runs readAccounts. isEmpty, getAccounts and find(UserAccount) use it without
     * a null check, while findByPushNotificationId and find(int) return null in that case.
     */
    private static List<UserAccount> accounts;
    /**
     * Only one observer is held; setting another replaces it, and null turns notifications off.
     */
    private static DataSetObserver dataSetObserver;

    /**
     * Used both to write the whole list and to turn each parsed entry back into JSON for per-entry
     * binding.
     */
    private static final JSONSerializer jsonSerializer = new JSONSerializer();
    private static final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<UserAccount>();

    /**
     * Writes a URL as its string form, so the stored JSON holds plain text instead of the URL
     * object's fields.
     */
    private static final Transformer URL_TRANSFORMER = new StringTransformer() {
        @Override
        public void transform(Object object) {
            super.transform(object.toString());
        }
    };

    private static final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
        @Override
        public Object instantiate(ObjectBinder objectBinder, Object o, Type type, Class aClass) {
            // A malformed stored URL throws at this point. readAccountsV2 catches the error and
            // skips that entry.
            try {
                // A null value stays null, so an account without an avatar URL loads with that
                // field null.
                o =  o != null ? new URL(o.toString()) : null;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            return o;
        }
    };

    static {
        // Excluding "*.class" keeps flexjson's class-name property out of the output, so the
        // stored JSON has only field values; registering both URL hooks here makes every save and
        // load use URL text.
        jsonSerializer.transform(URL_TRANSFORMER, URL.class).exclude("*.class");
        accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
    }

    /**
     * The order matters: the native library must be loaded before getAccountStoragePassword can
     * run, and the key must exist before readAccounts decrypts the file.
     */
    public static void init(Context context) {
        loadNativeLibrary(context);
        accountStoragePath = new File(context.getFilesDir(), "accounts.dat");
        storageSecretKeySpec = CryptoUtils.createSecretKeySpecAES256(getAccountStoragePassword());
        readAccounts();
    }

    public static void setDataSetObserver(DataSetObserver observer) {
        dataSetObserver = observer;
    }

    public static boolean isEmpty() {
        synchronized (ACCOUNT_LIST_LOCK) {
            return accounts.isEmpty();
        }
    }

    /**
     * Returns the stored list itself rather than a copy, so callers see later changes made through
     * this class.
     */
    public static List<UserAccount> getAccounts() {
        synchronized (ACCOUNT_LIST_LOCK) {
            return accounts;
        }
    }

    /**
     * Removing by equals first means an updated account replaces its old entry and moves to the
     * front instead of being listed twice. When the list can't be saved, it stays as it was, no
     * observer is told and false is returned.
     */
    public static boolean addOrUpdate(UserAccount ua) {
        Asserts.assertNotNull(ua, "account");
        synchronized (ACCOUNT_LIST_LOCK) {
            // The snapshot is taken before any change so a failed write can restore the list
            // exactly.
            List<UserAccount> saved = new LinkedList<UserAccount>(accounts);
            // Example: with the list [A, B] and ua equal to B, remove drops B and add puts ua
            // first, giving [ua, A].
            accounts.remove(ua);
            accounts.add(0, ua);
            if (!writeAccounts()) {
                accounts.clear();
                accounts.addAll(saved);
                return false;
            }
        }
        // Runs after the lock is released, so the observer can call back into this class without
        // holding it.
        notifyAboutChanges();
        return true;
    }

    public static boolean exists(UserAccount ua) {
        return find(ua) != null;
    }

    /**
     * An empty id returns null before the loop, so an account stored with an empty id is never
     * matched.
     */
    public static UserAccount findByPushNotificationId(String pushNotificationId) {
        Asserts.assertNotNull(pushNotificationId, "pushNotificationId");
        synchronized (ACCOUNT_LIST_LOCK) {
            if (accounts == null) {
                return null;
            }
            if (pushNotificationId.isEmpty()) {
                return null;
            }
            for (UserAccount ua : accounts)
                if (pushNotificationId.equals(ua.pushNotificationId)) {
                    return ua;
                }
        }
        return null;
    }

    /**
     * Matches by equals on server URL and login, and returns the stored instance, whose other
     * fields may differ from those of ua.
     */
    public static UserAccount find(UserAccount ua) {
        synchronized (ACCOUNT_LIST_LOCK) {
            int index = accounts.indexOf(ua);
            return index >= 0 ? accounts.get(index) : null;
        }
    }

    /**
     * Compares against hashCode, which uses the server URL text without its trailing slash, as
     * equals does.
     */
    public static UserAccount find(int hash) {
        synchronized (ACCOUNT_LIST_LOCK) {
            if (accounts == null) {
                return null;
            }
            for (UserAccount ua : accounts) {
                if (ua.hashCode() == hash) {
                    return ua;
                }
            }
        }
        return null;
    }

    public static boolean remove(Context context, UserAccount ua) {
        // Clears authorization data as well when the removed account is the one saved in
        // preferences.
        return remove(context, ua, true);
    }

    public static boolean removeWithoutClearingPrefs(Context context, UserAccount ua) {
        // Sets the deletion flag but leaves authorization data in place.
        return remove(context, ua, false);
    }

    /**
     * The flag and the clearing of authorization data depend on the account saved in preferences,
     * which is read before the list changes. As in addOrUpdate, a list that can't be saved stays as
     * it was.
     */
    private static boolean remove(Context context, UserAccount ua, boolean clearPreferences) {
        UserAccount currentAccount = fromPreferences(context);
        if (currentAccount != null && ua.equals(currentAccount)) {
            currentAccountWasDeleted = true;
            if (clearPreferences) {
                Authorization.clearData();
            }
        }
        synchronized (ACCOUNT_LIST_LOCK) {
            List<UserAccount> saved = new LinkedList<UserAccount>(accounts);
            accounts.remove(ua);
            if (!writeAccounts()) {
                accounts.clear();
                accounts.addAll(saved);
                return false;
            }
        }
        notifyAboutChanges();
        return true;
    }

    /**
     * Static, so it is shared by the whole process; remove sets it and only
     * resetCurrentAccountDeletionStatus clears it.
     */
    private static boolean currentAccountWasDeleted = false;

    public static boolean currentAccountWasDeleted() {
        return currentAccountWasDeleted;
    }

    public static void resetCurrentAccountDeletionStatus() {
        currentAccountWasDeleted = false;
    }

    @Nullable
    public static UserAccount fromPreferences(Context context) {
        // Reuses the running activity's Pref when there is one; otherwise it builds a Pref from
        // the given context.
        AppActivity instance = AppActivity.instance;
        Pref pref;
        if (instance != null) {
            pref = instance.mPref;
        } else {
            pref = new Pref(context);
        }
        return pref != null ? pref.getAccount() : null;
    }

    /**
     * Asks only the preferences, not the account list.
     */
    public static boolean isAccountExists(Context context) {
        return fromPreferences(context) != null;
    }

    /**
     * A missing, unreadable or wrong-version file leaves an empty list, so the app starts with no
     * accounts instead of failing.
     */
    private static void readAccounts() {
        List<UserAccount> accounts = readAccounts(new AccountV2_Reader());
        if (accounts == null) {
            accounts = new LinkedList<UserAccount>();
        }
        synchronized (ACCOUNT_LIST_LOCK) {
            AccountStorage.accounts = accounts;
        }
    }

    /**
     * The stream decides whether the reader runs at all: when the file is missing or the cipher
     * can't be built, createInputStream returns null and the result is null. The V2 reader opens
     * the file on its own.
     */
    private static List<UserAccount> readAccounts(AccountReader accountReader) {
        InputStream inputStream = createInputStream();
        List<UserAccount> accounts = null;
        if (inputStream != null) {
            accounts = accountReader.read(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }

    /**
     * Saves the list as it currently stands. It takes the lock itself, and Java locks are
     * reentrant, so it also works when called from inside the lock as addOrUpdate and remove do.
     */
    public static boolean writeAccounts() {
        return writeAccountsV2();
    }

    @Nullable
    private static InputStream createInputStream() {
        CipherInputStream inputStream = null;
        try {
            final Cipher decryptCipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
            if (accountStoragePath.exists()) {
                inputStream = new CipherInputStream(new FileInputStream(accountStoragePath), decryptCipher);
            }

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Runs on whichever thread made the change.
     */
    private static void notifyAboutChanges() {
        if (dataSetObserver != null) {
            dataSetObserver.onChanged();
        }
    }

    /**
     * Reads the account list from an opened stream, returning null when nothing can be read.
     */
    private interface AccountReader {
        List<UserAccount> read(InputStream inputStream);
    }

    /**
     * Signals a header mismatch; readAccountsV2's catch-all turns it into a null result.
     */
    private static class AccountFormatException extends Exception {
        public AccountFormatException(String message) {
            super(message);
        }
    }

    private static class AccountV2_Reader implements AccountReader {

        @Override
        public List<UserAccount> read(InputStream inputStream) {
            // Ignores the given stream; readAccountsV2 reads the file through its own channel.
            return readAccountsV2();
        }
    }

    /**
     * File layout: the version header, then the serialized byte array of the encrypted JSON list.
     * Any failure is logged; the method returns null when the list can't be read, and leaves out
     * an entry that can't be parsed.
     */
    private static List<UserAccount> readAccountsV2() {
        FileChannel channel = null;
        List<UserAccount> result = null;
        try {
            channel = new FileInputStream(accountStoragePath).getChannel();
            byte[] versionId = new byte[VERSION_ID_V2.length];
            // A file shorter than the header yields fewer bytes, or -1 when it is empty, and both
            // are reported as errors.
            int bytesRead = channel.read(ByteBuffer.wrap(versionId));
            if (bytesRead != versionId.length) {
                throw new IOException(String.format("Expected %s bytes for version ID, got %s", versionId.length, bytesRead));
            }
            if (!Arrays.equals(versionId, VERSION_ID_V2)) {
                throw new AccountFormatException(String.format("Version ID doesn't match: expected '%s' (%s), got '%s' (%s)", new String(Hex.encodeHex(VERSION_ID_V2)), new String(VERSION_ID_V2), new String(Hex.encodeHex(versionId)), new String(versionId)));
            }
            // Reads the stored byte array from the channel's position, which is right after the
            // header.
            byte[] dataBytes = IoUtils.deserializeByteArray(channel);
            dataBytes = CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec), dataBytes);
            // The JSON is first parsed into generic objects, so one malformed account doesn't
            // spoil the whole list; each entry is then serialized again and bound to UserAccount
            // on its own.
            JSONDeserializer<List<Object>> listJSONDeserializer = new JSONDeserializer<List<Object>>();
            List<Object> list = listJSONDeserializer.deserialize(new String(dataBytes));
            List<UserAccount> accountList = new LinkedList<UserAccount>();
            // An entry that fails to parse is skipped; the entries after it are still read
            result = accountList;
            for (Object object : list) {
                try {
                    accountList.add(accountJsonDeserializer.deserialize(jsonSerializer.deepSerialize(object), UserAccount.class));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on both the success path and the error path, so the channel is always released.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each write goes to a temporary file that replaces the stored one only when complete, so a
     * failed write keeps the previous contents and returns false. The header written last marks the
     * file as complete.
     */
    private static boolean writeAccountsV2() {
        FileChannel channel = null;
        // The temporary file sits next to the real one, so renameTo stays within the same
        // directory.
        File tempPath = new File(accountStoragePath.getPath() + ".tmp");
        try {
            channel = new FileOutputStream(tempPath).getChannel();

            // Remembers the start, which is 0 for a new stream, so the header can be written there
            // at the end.
            long originPosition = channel.position();

            // A zero-filled placeholder the size of the header; a file left in this state fails
            // the version check in readAccountsV2.
            channel.write(ByteBuffer.wrap(new byte[VERSION_ID_V2.length]));
            channel.force(false);

            // The lock is held only while serializing and encrypting, so the written bytes match a
            // single state of the list.
            synchronized (ACCOUNT_LIST_LOCK) {
                byte[] dataBytes = jsonSerializer.deepSerialize(accounts).getBytes();
                dataBytes = CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec), dataBytes);
                IoUtils.serializeByteArray(channel, dataBytes);
            }
            channel.force(false);

            // Goes back to the start and overwrites the placeholder only after the data is forced
            // to disk.
            channel.position(originPosition);
            channel.write(ByteBuffer.wrap(VERSION_ID_V2));
            channel.force(false);

            channel.close();
            // On failure the temporary file stays behind, the previous file is untouched and false
            // is returned.
            if (!tempPath.renameTo(accountStoragePath)) {
                throw new IOException("Can't replace " + accountStoragePath);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. Closing a FileChannel that is already closed has no
        // effect, so this is harmless when the exception came after the close above.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Provided by the native "storage" library, so it works only after loadNativeLibrary has run.
     */
    public static native String getAccountStoragePassword();

    public static native String getLogStoragePassword();

    public static native String getKeystorePassword();

    /**
     * Falls back to ReLinker when System.loadLibrary can't load the library; a failure there
     * propagates out of init.
     */
    private static void loadNativeLibrary(Context context) {
        try {
            System.loadLibrary("storage");
        } catch (UnsatisfiedLinkError e) {
            ReLinker.loadLibrary(context, "storage");
        }
    }
}
