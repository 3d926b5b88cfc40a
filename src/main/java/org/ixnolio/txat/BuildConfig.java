package org.ixnolio.txat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.example.chatapp";
  public static final String BUILD_TYPE = "release";
  public static final String FCM_DISPATCHER_URL = "https://chat-server.example/app/dispatch.php";
  public static final String VAULT_URL = "https://chat-server.example/app/vault.php";
  public static final String PENDIENTES_URL = "https://chat-server.example/app/pendientes.php";
  public static final String GOOGLE_CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
  public static final String AVISOS_URL = "https://chat-server.example/app/avisos.php";
  public static final int VERSION_CODE = 1789311566;
  public static final String VERSION_NAME = "0.6.89";
}
