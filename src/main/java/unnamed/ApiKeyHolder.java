/*
 * Marker interface adding nothing beyond the HasApiKey contract it extends.
 */
package unnamed;

import com.google.android.gms.common.api.HasApiKey;

public interface ApiKeyHolder extends HasApiKey {
}
