package com.evtetor.vvm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import android.util.Base64;
import com.evtetor.vvm.util.ResourcesUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import nl.prirotor.vvm.R;

/**
 * Application specific config data for the server. Uses the PreferenceManager
 * for saving the preferences and allows to register for change events via the
 * {@link ServerStateChangeListener} interface.
 */
public final class ServerState {

  /**
   * Log tag shared with SharedPrefsUtil.
   */
  private static final String TAG = "vvm";
  private static final String KEY_SUBSCRIBE_URL = "srv_subscribe_url";
  private static final String KEY_TUI_ACCESSNUMER = "srv_tui_number";
  private static final String KEY_SMS_DESTINATION_ADDRESS = "srv_sms_dest_addr";
  private static final String KEY_SERVER_LOCALES = "srv_locales";
  private static final String KEY_GREETING_LENGTH = "srv_greeting_len";
  private static final String KEY_VOICE_SIGNATURE_LENGTH = "srv_vs_len";
  private static final String KEY_MIN_PASSWORD_LENGTH = "srv_min_pw";
  private static final String KEY_MAX_PASSWORD_LENGTH = "srv_max_pw";
  private static final int KEY_SIZE_IN_BITS = 128;
  /**
   * Set only by createInstance; getInstance returns null until that has run.
   */
  private static ServerState singletonInstance = null;
  private Context context = null;

  /*
   * These parameters are stored locally.
   */
  private String subscribeUrl = null;
  private String tuiAccessNumber = null;
  private String smsDestinationAddress = null;
  private String[] serverLocales = null;
  /**
   * -1 marks "not set": the getters then return the resource default, and read uses -1 when no
   * value is stored. A stored -1 therefore can't be told apart from "unset".
   */
  private int greetingLength = -1;
  private int voiceSignatureLength = -1;
  private int minPasswordLength = -1;
  private int maxPasswordLength = -1;
  /**
   * Its values are written to and read from the same preferences as the fields above.
   */
  private final PrirotorCredentials prirotorCredentials = new PrirotorCredentials();

  /**
   * Guarded by its own monitor because listeners may be added or removed from other threads.
   */
  private final ArrayList<ServerStateChangeListener> listeners = new ArrayList<ServerStateChangeListener>();
  /**
   * While true, setters only collect change bits in pendingNotificationsFlag and neither commit
   * nor notify.
   */
  private boolean isUpdateInProgress = false;
  private int pendingNotificationsFlag = 0;

  private ServerState() {
  }

  /**
   * Only access the singleton once createInstance was called.
   * 
   * @return the singleton instance
   */
  public static ServerState getInstance() {
    // Not synchronized; callers must make sure createInstance has run first.
    return singletonInstance;
  }

  /**
   * Creates the singleton instance for this class in case it doesn't exist,
   * yet.
   * 
   * @param context
   *          used to access the {@link PreferenceManager} for the application.
   * @return the singleton instance for this class
   */
  public static synchronized ServerState createInstance(Context context) {
    // Only the first call creates the instance; the context passed to later calls is ignored.
    if (singletonInstance == null) {
      singletonInstance = new ServerState();
      // Must be assigned before read, because read decrypts the credentials and that needs the
      // context's resources.
      singletonInstance.context = context;
      singletonInstance.read(PreferenceManager.getDefaultSharedPreferences(context));
    }
    return singletonInstance;
  }

  /**
   * These provide an easy way of updating multiple properties. Only at the end
   * the listeners will be notified.
   */
  public void beginBulkUpdate() {
    // Every beginBulkUpdate must be matched by endBulkUpdate, or later setters never persist or
    // notify.
    isUpdateInProgress = true;
  }

  /**
   * Commit all changes, and notify the listeners which are subscribed via
   * {@link #addServerStateChangeListener(ServerStateChangeListener)} of the
   * change.
   */
  public void endBulkUpdate() {
    // Persist first, then notify. Listeners are called even if no setter ran, and then receive
    // what == 0.
    commit();
    notifyListeners(pendingNotificationsFlag);
    isUpdateInProgress = false;
    // Reset so the next bulk update starts with no collected bits.
    pendingNotificationsFlag = 0;
  }

  /**
   * Removes the Prirotor credentials and specific server parameters such as URLs.
   * Listeners will <em>not</em> be notified of the changes.
   */
  public void onSimChange() {
    // Resetting to null and -1 makes every getter fall back to its resource default again. This
    // commits directly, even during a bulk update, and fires no event.
    this.subscribeUrl = null;
    this.tuiAccessNumber = null;
    this.smsDestinationAddress = null;
    this.serverLocales = null;
    this.greetingLength = -1;
    this.voiceSignatureLength = -1;
    this.minPasswordLength = -1;
    this.maxPasswordLength = -1;
    prirotorCredentials.clear();
    commit();
  }

  /**
   * Registers the given listener if non-<code>null</code> for change
   * notifications on the server state. Make sure to remove the listener again
   * via {@link #removeServerStateChangeListener(ServerStateChangeListener)}.
   * 
   * @param listener
   *          new listener to add
   */
  public void addServerStateChangeListener(ServerStateChangeListener listener) {
    if (listener != null) {
      synchronized (listeners) {
        listeners.add(listener);
      }
    }
  }

  /**
   * Unregisters the given listener from change notifications on the server
   * state.
   * 
   * @param listener
   *          listener to remove
   */
  public void removeServerStateChangeListener(ServerStateChangeListener listener) {
    if (listener != null) {
      synchronized (listeners) {
        listeners.remove(listener);
      }
    }
  }

  /**
   * Uses the {@link SharedPreferences.Editor} from the context's
   * {@link PreferenceManager} to save the data.
   */
  protected void commit() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    write(editor);
    // Asynchronous on SDK level 9 and above, synchronous below that.
    SharedPrefsUtil.apply(editor);
  }

  /**
   * Returns the object holding the Prirotor credentials.
   * 
   * @return the Prirotor credentials
   */
  public PrirotorCredentials getPrirotorCredentials() {
    return this.prirotorCredentials;
  }

  /**
   * Returns the URL for subscribing the mobile phone to the service.
   * 
   * @return the subscribe URL
   */
  public String getSubscribeUrl() {
    return subscribeUrl;
  }

  /**
   * Saves the URL for subscribing the mobile phone to the service.
   * 
   * @param subscribeUrl
   */
  public void setSubscribeUrl(String subscribeUrl) {
    // TextUtils.equals treats two nulls as equal. Setting the same value again neither commits nor
    // notifies.
    boolean changed = !TextUtils.equals(this.subscribeUrl, subscribeUrl);
    this.subscribeUrl = subscribeUrl;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /**
   * Returns the Prirotor TUI access number. Falls back to
   * {@link R.string#default_tui_number} in case it is not set, yet.
   * 
   * @return the access number for the Prirotor TUI
   */
  public String getTuiAccessNumber() {
    // The fallback is not stored, so the field stays null and a later resource change takes
    // effect.
    String res = this.tuiAccessNumber;
    if (res == null) {
      res = context.getString(R.string.default_tui_number);
    }

    return res;
  }

  /**
   * Saves the access number used to talk to the Prirotor TUI.
   * 
   * @param tuiAccessNumber
   */
  public void setTuiAccessNumber(String tuiAccessNumber) {
    boolean changed = !TextUtils.equals(this.tuiAccessNumber, tuiAccessNumber);
    this.tuiAccessNumber = tuiAccessNumber;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /**
   * Returns the MSISDN for the destination of your SMS message to Prirotor.
   *
   * @return the MSISDN for the SMS gateway
   */
  public String getSmsDestinationAddress() {
    return smsDestinationAddress;
  }

  /**
   * Saves the MSISDN of the SMS gateway to a local property.
   *
   * @param smsDestinationAddress
   */
  public void setSmsDestinationAddress(String smsDestinationAddress) {
    boolean changed = !TextUtils.equals(this.smsDestinationAddress, smsDestinationAddress);
    this.smsDestinationAddress = smsDestinationAddress;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /**
   * Returns the locales used on the server. Falls back to
   * {@link R.array#default_server_lang} if this wasn't set, yet.
   * 
   * @return currently used locales for the server
   */
  public String[] getServerLocales() {
    // Returns the stored array itself, not a copy.
    return serverLocales != null ? serverLocales : context.getResources().getStringArray(
        R.array.default_server_lang);
  }

  /*
   * For persisting the list of locales.
   */
  private String internalGetServerLocales() {
    // Joins the entries with '|', e.g. {"nl", "en"} becomes "nl|en". A null or empty array becomes
    // null, and reading null yields null again. Entries must not contain '|' or they split apart
    // on reading.
    String s = null;
    if (this.serverLocales != null && this.serverLocales.length > 0) {
      final StringBuilder str = new StringBuilder();
      final int len = this.serverLocales.length;
      for (int i = 0; i < len; i++) {
        str.append(this.serverLocales[i]);
        if (i < len - 1) {
          str.append('|');
        }
      }
      s = str.toString();
    }
    return s;
  }

  /*
   * For loading the persisted list of locales.
   */
  private void internalReadServerLocales(String locales) {
    // Both null and "" map back to null, so the getter uses the default.
    if (TextUtils.isEmpty(locales)) {
      this.serverLocales = null;
    }
    else {
      // split drops trailing empty strings, e.g. "nl|en|" gives {"nl", "en"}.
      this.serverLocales = locales.split("\\|");
    }
  }

  /**
   * Saves the locales which are used on the server. Always notifies the
   * listeners.
   * 
   * @param serverLocales
   *          the server locales
   */
  public void setServerLocales(String[] serverLocales) {
    // Arrays are not compared here, so every call commits or notifies even when the content is
    // unchanged.
    this.serverLocales = serverLocales;
    propertyChanged(ServerStateChangeListener.OTHER);
  }

  /**
   * Returns the maximum length of the greeting. Falls back to
   * {@link R.integer#default_g_len} if it wasn't set, yet.
   * 
   * @return the maximum greeting length
   */
  public int getGreetingLength() {
    return greetingLength != -1 ? greetingLength
        : context.getResources().getInteger(R.integer.default_g_len);
  }

  /**
   * Saves the maximum length for the greeting.
   * 
   * @param greetingLength
   */
  public void setGreetingLength(int greetingLength) {
    boolean changed = this.greetingLength != greetingLength;
    this.greetingLength = greetingLength;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /**
   * Returns the maximum length of the voice signature. Falls back to
   * {@link R.integer#default_vs_len} if the value wasn't set, yet.
   * 
   * @return the maximum voice signature length
   */
  public int getVoiceSignatureLength() {
    return voiceSignatureLength != -1 ? voiceSignatureLength : context.getResources().getInteger(
        R.integer.default_vs_len);
  }

  /**
   * Saves the maximum length of the voice signature.
   * 
   * @param voiceSignatureLength
   */
  public void setVoiceSignatureLength(int voiceSignatureLength) {
    boolean changed = this.voiceSignatureLength != voiceSignatureLength;
    this.voiceSignatureLength = voiceSignatureLength;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /**
   * Returns the minimum length of passwords. Falls back to
   * {@link R.integer#default_pw_len_min} if the value wasn't set, yet.
   * 
   * @return minimum number of characters in a new password
   */
  public int getMinPasswordLength() {
    return minPasswordLength != -1 ? minPasswordLength : context.getResources().getInteger(
        R.integer.default_pw_len_min);
  }

  /**
   * Returns the maximum length of passwords. Falls back to
   * {@link R.integer#default_pw_len_max} if the value wasn't set, yet.
   * 
   * @return maximum number of characters in a new password
   */
  public int getMaxPasswordLength() {
    return maxPasswordLength != -1 ? maxPasswordLength : context.getResources().getInteger(
        R.integer.default_pw_len_max);
  }

  /**
   * Saves the minimum and maximum length for passwords.
   * 
   * @param minPasswordLength
   * @param maxPasswordLength
   */
  public void setPasswordLength(int minPasswordLength, int maxPasswordLength) {
    // Both bounds are stored together and cause at most one notification.
    boolean changed = this.minPasswordLength != minPasswordLength
        || this.maxPasswordLength != maxPasswordLength;
    this.minPasswordLength = minPasswordLength;
    this.maxPasswordLength = maxPasswordLength;
    if (changed) {
      propertyChanged(ServerStateChangeListener.OTHER);
    }
  }

  /*
   * Fires a change event if not running in bulk update mode.
   */
  protected void propertyChanged(int what) {
    // Bits from several setters are ORed together, e.g. OTHER | IMAP_SERVER_STATE = 0x05, and
    // delivered once by endBulkUpdate.
    if (isUpdateInProgress) {
      this.pendingNotificationsFlag |= what;
    }
    else {
      this.commit();
      this.notifyListeners(what);
    }
  }

  private void notifyListeners(int what) {
    final ArrayList<ServerStateChangeListener> l;
    synchronized (listeners) {
      if (listeners.isEmpty()) {
        return;
      }

      // Listeners are called on a snapshot outside the lock. This lets a listener add or remove
      // listeners during the callback without a ConcurrentModificationException.
      l = new ArrayList<ServerStateChangeListener>(listeners);
    }
    for (int len = l.size(), i = 0; i < len; i++) {
      l.get(i).serverChanged(what, this);
    }
  }

  /**
   * Saves all properties in the given prefs editor object. Does not commit the
   * changes so that you can collect multiple properties in the same editor
   * object.
   * 
   * @param editor
   *          used to store all properties
   */
  protected void write(SharedPreferences.Editor editor) {
    // Passing null to putString removes the key, so reading gives the null or -1 defaults again.
    editor.putString(KEY_SUBSCRIBE_URL, subscribeUrl)
        .putString(KEY_TUI_ACCESSNUMER, tuiAccessNumber)
        .putString(KEY_SMS_DESTINATION_ADDRESS, smsDestinationAddress)
        .putString(KEY_SERVER_LOCALES, internalGetServerLocales())
        .putInt(KEY_GREETING_LENGTH, greetingLength)
        .putInt(KEY_VOICE_SIGNATURE_LENGTH, voiceSignatureLength)
        .putInt(KEY_MIN_PASSWORD_LENGTH, minPasswordLength)
        .putInt(KEY_MAX_PASSWORD_LENGTH, maxPasswordLength);
    // Credentials go into the same editor, so one apply saves everything.
    this.prirotorCredentials.write(editor);
  }

  /**
   * Reads all properties from the given preferences handler and updates the
   * local values.
   * 
   * @param prefs
   *          used to read all properties
   */
  protected void read(SharedPreferences prefs) {
    subscribeUrl = prefs.getString(KEY_SUBSCRIBE_URL, null);
    tuiAccessNumber = prefs.getString(KEY_TUI_ACCESSNUMER, null);
    smsDestinationAddress = prefs.getString(KEY_SMS_DESTINATION_ADDRESS, null);
    internalReadServerLocales(prefs.getString(KEY_SERVER_LOCALES, null));
    greetingLength = prefs.getInt(KEY_GREETING_LENGTH, -1);
    voiceSignatureLength = prefs.getInt(KEY_VOICE_SIGNATURE_LENGTH, -1);
    minPasswordLength = prefs.getInt(KEY_MIN_PASSWORD_LENGTH, -1);
    maxPasswordLength = prefs.getInt(KEY_MAX_PASSWORD_LENGTH, -1);
    this.prirotorCredentials.read(prefs);
  }

  /*-
   * START OF ENCRYPTION / DECRYPTION METHODS
   */

  /**
   * Encrypts the given text and returns the Base64 encoded representation, or
   * <code>null</code> if encryption failed.
   * 
   * @param cleartext
   * @return Base64 encoded cipher text
   */
  String encrypt(String cleartext) {
    String ciphertext = null;
    // null and "" give null, so an empty credential is stored as absent.
    if (!TextUtils.isEmpty(cleartext)) {
      try {
        // Algorithm and key come from resources and must match the ones decrypt uses. The key
        // length must suit the algorithm.
        final String algorithm = context.getResources().getString(
            R.string.password_encryption_algorithm);
        final byte[] key = ResourcesUtil.getBytes(context.getResources(),
            R.array.password_encryption_key);

        final SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm);

        // Instantiate the cipher
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        // UTF-8 here must match the charset decrypt uses.
        byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

        // The flag must equal the one passed to Base64.decode in decrypt.
        ciphertext = Base64.encodeToString(encrypted, Base64.NO_WRAP);
      }
      catch (Exception ex) {
        // Any failure yields null, and write then removes the stored value.
        Log.e(TAG, "Error while encrypting secret data", ex);
      }
    }

    return ciphertext;
  }

  /**
   * Decrypts the given cipher text and returns the decoded string, or
   * <code>null</code> if decryption failed.
   * 
   * @param ciphertext Base64 encoded cipher text
   * @return decrypted string
   */
  String decrypt(String ciphertext) {
    String cleartext = null;
    if (!TextUtils.isEmpty(ciphertext)) {
      byte[] encrypted = Base64.decode(ciphertext, Base64.NO_WRAP);

      try {
        final String algorithm = context.getResources().getString(
            R.string.password_encryption_algorithm);
        final byte[] key = ResourcesUtil.getBytes(context.getResources(),
            R.array.password_encryption_key);

        final SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm);

        // Instantiate the cipher
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] original = cipher.doFinal(encrypted);

        cleartext = new String(original, "UTF-8");
      }
      catch (Exception ex) {
        // On failure the field is read as null, so hasValidConfiguration returns false.
        Log.e(TAG, "Error while decrypting secret data", ex);
      }
    }

    return cleartext;
  }

  /**
   * Creates a random key for the algorithm defined by
   * {@code R.string.password_encryption_algorithm}.
   */
  static byte[] createSecretKeySpec(Context servCont) throws NoSuchAlgorithmException {
    final String algorithm = servCont.getResources().getString(R.string.password_encryption_algorithm);
    final KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
    // 128 bits gives a 16-byte raw key.
    kgen.init(KEY_SIZE_IN_BITS); // 128 bit key size
    final SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  /*-
   * END OF ENCRYPTION / DECRYPTION METHODS
   */

  /*-
   * CLASS WHICH STORES PRIROTOR CREDENTIALS
   */
  public class PrirotorCredentials {

    private static final String KEY_TOKEN = "srv_token";
    private static final String KEY_MSISDN = "srv_msisdn";
    private static final String KEY_MAILBOX = "srv_mailbox";
    private static final String KEY_PIN = "srv_pin";
    
    private String token = null;
    private String msisdn = null;
    private String mailbox = null;
    private String pin = null;

    public void setToken(String token) {
      this.token = token;
    }

    public void setMsisdn(String msisdn) {
      this.msisdn = msisdn;
    }

    public void setMailbox(String mailbox) {
      this.mailbox = mailbox;
    }

    public void setPin(String pin) {
      this.pin = pin;
    }

    /**
     * Write the information stored in this class to the preferences.
     * 
     * @param editor
     *          {@link SharedPreferences.Editor} for current context
     */
    protected void write(SharedPreferences.Editor editor) {
      // Every value is encrypted separately. A value that is null or fails to encrypt removes its
      // key.
      editor.putString(KEY_TOKEN, encrypt(this.token)).putString(KEY_MSISDN,
          encrypt(this.msisdn)).putString(KEY_MAILBOX,
          encrypt(this.mailbox)).putString(KEY_PIN, encrypt(this.pin));
    }

    /**
     * Removes the prirotor credentials from this object. Does not commit the change.
     */
    public void clear() {
      this.pin = null;
      this.mailbox = null;
      this.msisdn = null;
      this.token = null;
    }
    
    /**
     * Read the prirotor parameters from the shared preferences.
     * 
     * @param prefs
     *          {@link SharedPreferences} for the Prirotor configuration
     */
    protected void read(SharedPreferences prefs) {
      token = decrypt(prefs.getString(KEY_TOKEN, null));
      msisdn = decrypt(prefs.getString(KEY_MSISDN, null));
      mailbox = decrypt(prefs.getString(KEY_MAILBOX, null));
      pin = decrypt(prefs.getString(KEY_PIN, null));
    }

    /**
     * True only when all four values are non-empty.
     */
    public boolean hasValidConfiguration() {
      return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(msisdn) || TextUtils.isEmpty(mailbox) || TextUtils
          .isEmpty(pin));
    }

    public String getToken() {
      return this.token;
    }
    
    public String getMsisdn() {
      return this.msisdn;
    }
    
    public String getMailbox() {
      return this.mailbox;
    }
    
    public String getPin() {
      return this.pin;
    }
  } // END OF inner class PrirotorCredentials

  /*-
   * START OF INNER INTERFACE DECLARATIONS
   */

  /**
   * Clients who need to be notified about changes of the Prirotor server state can implement the methods of this
   * interface.
   */
  public interface ServerStateChangeListener {
    /**
     * Distinct single bits, so they can be ORed into one mask.
     */
    public static final int IMAP_SERVER_STATE = 0x01;
    public static final int SMTP_SERVER_STATE = 0x02;
    public static final int OTHER = 0x04;

    /**
     * Called by the server state object when some server parameter changes.
     * 
     * @param what
     *          bitmask flag with a combination of the other properties of this interface
     * @param data
     *          the current server state; only the entries selected via {@code what} have changed
     */
    void serverChanged(int what, ServerState data);
  } // END OF inner interface ServerStateChangeListener

} // END OF class ServerState
