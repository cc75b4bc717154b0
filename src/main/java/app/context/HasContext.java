/*
 * Lets a caller get the RuntimeContext held by an implementing object.
 */
package app.context;

import app.runtime.RuntimeContext;

public interface HasContext {
  RuntimeContext getContext();
}
