package unnamed;

/**
 * The array map whose values CollectionView shows.
 */
public class HashArrayMap extends BaseArrayMap {
}
