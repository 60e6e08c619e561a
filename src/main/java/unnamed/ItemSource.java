/*
 * Supplies items one page at a time and reports whether more pages remain.
 */
package unnamed;

import java.util.List;

public interface ItemSource {
    List fetchItems(Integer page);

    boolean hasMore();
}
