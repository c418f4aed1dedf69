/*
 * Holds the state of one conversion and shares it with the HTML-to-WordprocessingML writers. The
 * numbering ids per outer list level, the image cache and the running counter are created lazily
 * on first access. The style inspector, provider, template, round-trip data manager, project id,
 * work item settings and target package are plain fields set by their setters, and they stay null
 * until set. Lock, field editability and layout questions go to the builder given at construction.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.wml.IStyleProvider;
import com.cydevia.ooxml.wml.RoundTripDataManager;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlContext {
  private String htmlContent;

  private GlobalCounter counter = null;

  /**
   * Maps an outer list level to the numbering id assigned to each NumberingFormat; it stays null
   * until the first getAssignedNumberingIds call.
   */
  private Map<Integer, Map<NumberingFormat, Integer>> abstractNumIdsByOuterLevel = null;
  private Map<String, Inline> imageCache = null;

  private StyleInspector styleInspector;
  private WmlDocumentBuilder builder;
  private IStyleProvider styleProvider;
  private WmlDocument template;
  private RoundTripDataManager elementIdManager;

  private String projectId;

  private WorkItemReadOnlySettings settings;

  /**
   * Identity map, so a NumberingFormat key matches only the same instance, not an equal one; it is
   * emptied by clearListParentConfigs.
   */
  private Map<NumberingFormat, Integer> parentConfigs = new IdentityHashMap<NumberingFormat, Integer>();
  private WordprocessingMLPackage wordMLPackage = null;

  HtmlContext(WmlDocumentBuilder builder) {
    this.builder = builder;
  }

  public String getHtmlContent() {
    return htmlContent;
  }

  public void setHtmlContent(String htmlContent) {
    this.htmlContent = htmlContent;
  }

  public boolean isLocked() {
    return builder.isLocked();
  }

  public boolean isFieldEditable(String field, ModuleWorkItemReference ref) {
    return builder.isEditableField(field, ref);
  }

  /**
   * Creates the outer map and this level's inner map on first use, so the result is never null.
   * Changes to it persist: two calls with level 0 return the same map, while level 1 gets a
   * separate one.
   */
  public Map<NumberingFormat, Integer> getAssignedNumberingIds(int outerLevel) {
    if (abstractNumIdsByOuterLevel == null) {
      abstractNumIdsByOuterLevel = new HashMap<Integer, Map<NumberingFormat, Integer>>();
    }

    Map<NumberingFormat, Integer> abstractNumIds = abstractNumIdsByOuterLevel.get(outerLevel);
    if (abstractNumIds == null) {
      abstractNumIds = new HashMap<NumberingFormat, Integer>();
      abstractNumIdsByOuterLevel.put(outerLevel, abstractNumIds);
    }
    return abstractNumIds;
  }

  public Map<String, Inline> getImageCache() {
    if (imageCache == null) {
      imageCache = new HashMap<String, Inline>();
    }
    return imageCache;
  }

  /**
   * One counter per context, so numbers from getNewNumber do not repeat within a conversion that
   * shares this context.
   */
  public GlobalCounter getGlobalCounter() {
    if (counter == null) {
      counter = new GlobalCounter();
    }
    return counter;
  }

  public void setStyleInspector(StyleInspector styleInspector) {
    this.styleInspector = styleInspector;
  }

  public StyleInspector getStyleInspector() {
    return styleInspector;
  }

  public void setStyleProvider(IStyleProvider styleProvider) {
    this.styleProvider = styleProvider;
  }

  public IStyleProvider getStyleProvider() {
    return styleProvider;
  }

  /**
   * Inner class tied to its HtmlContext; its private constructor means instances come only from
   * getGlobalCounter.
   */
  public class GlobalCounter {
    private int i = 1;

    private GlobalCounter() {
    }

    public int getNewNumber() {
      // Post-increment returns the value before adding one: the first call gives 1, then 2, 3 and
      // so on.
      return i++;
    }
  }

  public void setTemplate(WmlDocument template) {
    this.template = template;
  }

  public WmlDocument getTemplate() {
    return template;
  }

  public void setElementIdManager(RoundTripDataManager elementIdManager) {
    this.elementIdManager = elementIdManager;
  }

  /**
   * Returns the object passed to setElementIdManager, or null if it was never set.
   */
  public RoundTripDataManager getRoundTripDataManager() {
    return elementIdManager;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public String getProjectId() {
    return projectId;
  }

  public void setWorkItemSettings(WorkItemReadOnlySettings settings) {
    this.settings = settings;
  }

  public WorkItemReadOnlySettings getWorkItemSettings() {
    return settings;
  }

  public boolean isLayoutWithTitle(int layout) {
    return builder.isLayoutWithTitle(layout);
  }

    @NotNull
    public Map<NumberingFormat, Integer> getListParentConfigs() {
    // Returns the live map, not a copy, so callers' additions remain until clearListParentConfigs.
    return parentConfigs;
  }

  public void clearListParentConfigs() {
    parentConfigs.clear();
  }

    @Nullable
    public WordprocessingMLPackage getWordMLPackage() {
    return wordMLPackage;
  }

    public void setWordMLPackage(@NotNull WordprocessingMLPackage wordMLPackage) {
    this.wordMLPackage = wordMLPackage;
  }
}
