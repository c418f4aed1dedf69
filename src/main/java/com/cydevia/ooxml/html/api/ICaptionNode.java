/*
 * Interface for a node whose caption sequence can be set or cleared.
 */
package com.cydevia.ooxml.html.api;

import org.jetbrains.annotations.Nullable;

public interface ICaptionNode {

  void setSequence(@Nullable String sequence);

}
