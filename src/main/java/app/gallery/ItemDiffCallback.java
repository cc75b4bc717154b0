/*
 * Tells DiffUtil whether two MediaItem entries are the same item and whether their contents match,
 * by casting the untyped arguments and passing them to isSameItem and isSameContent.
 */
package app.gallery;

import androidx.recyclerview.widget.DiffUtil;

public class ItemDiffCallback extends DiffUtil.ItemCallback {
  @Override
  public boolean areItemsTheSame(Object oldItem, Object newItem) {
    return this.isSameItem((MediaItem)oldItem, (MediaItem)newItem);
  }

  @Override
  public boolean areContentsTheSame(Object oldItem, Object newItem) {
    return this.isSameContent((MediaItem)oldItem, (MediaItem)newItem);
  }

  /**
   * Two null items, or two items with null ids, are the same, and a single null item or id makes
   * them differ. Otherwise the ids must be equal and then the uris must be equal; for example, ids
   * a and a with uris x and y give false.
   */
  public boolean isSameItem(MediaItem oldItem, MediaItem newItem) {
    boolean notSame = false;
    boolean same = true;
    boolean bothNull = oldItem == null && newItem == null;
    if (bothNull) {
      return same;
    } else if (oldItem != null && newItem != null) {
      String oldItemId = oldItem.getId();
      String newItemId = newItem.getId();
      boolean bothIdsNull = oldItemId == null && newItemId == null;
      if (bothIdsNull) {
        return same;
      } else if (oldItemId != null && newItem.id != null) {
        boolean sameId = oldItemId.equals(newItemId);
        if (sameId) {
          String oldItemUri = oldItem.getUri();
          String newItemUri = newItem.getUri();
          boolean sameUri = oldItemUri.equals(newItemUri);
          return sameUri;
        } else {
          return notSame;
        }
      } else {
        return notSame;
      }
    } else {
      return notSame;
    }
  }

  /**
   * Returns true for two null items, two null ids, or two null contents without comparing anything
   * else. Otherwise both contents must be set, with equal ids and equal contents; for example, ids
   * a and b with null contents still give true, because the content check runs first.
   */
  public boolean isSameContent(MediaItem oldItem, MediaItem newItem) {
    boolean notSame = false;
    boolean same = true;
    boolean bothNull = oldItem == null && newItem == null;
    if (bothNull) {
      return same;
    } else if (oldItem != null && newItem != null) {
      String oldItemId = oldItem.getId();
      String newItemId = newItem.getId();
      boolean bothIdsNull = oldItemId == null && newItemId == null;
      if (bothIdsNull) {
        return same;
      } else if (oldItemId != null && newItem.id != null) {
        String oldItemContent = oldItem.getContent();
        String newItemContent = newItem.getContent();
        boolean bothContentsNull = oldItemContent == null && newItemContent == null;
        if (bothContentsNull) {
          return same;
        } else {
          boolean bothContentsSet = oldItemContent != null && newItemContent != null;
          if (bothContentsSet) {
            boolean sameId = oldItemId.equals(newItemId);
            if (sameId) {
              return oldItemContent.equals(newItemContent);
            }
          }

          return notSame;
        }
      } else {
        return notSame;
      }
    } else {
      return notSame;
    }
  }
}
