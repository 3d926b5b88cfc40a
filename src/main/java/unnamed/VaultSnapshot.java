package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * The vault's view of the own account: profile fields and the contacts and blocked contacts, each
 * a JSON object with txatId, id, name, email, avatarUrl, fcmToken and publicKey.
 */
public final class VaultSnapshot {
    public final String ownName;
    public final String ownEmail;
    public final String ownAvatarUrl;
    public final String ownPublicKey;
    public final List<JSONObject> contacts;
    public final List<JSONObject> blockedContacts;

    public VaultSnapshot(String ownName, String ownEmail, String ownAvatarUrl, String ownPublicKey,
            List<JSONObject> contacts, List<JSONObject> blockedContacts) {
        this.ownName = ownName;
        this.ownEmail = ownEmail;
        this.ownAvatarUrl = ownAvatarUrl;
        this.ownPublicKey = ownPublicKey;
        this.contacts = contacts;
        this.blockedContacts = blockedContacts;
    }
}
