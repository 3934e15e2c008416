/*
 * Holds the content settings: the content language code, the sort direction and the display mode.
 * It restores them from PreferencesManager on construction and writes each change back. Each
 * setter acts only on a real change: it updates the field, persists it, then calls the matching
 * method on every ContentSettingsListener. When no language was stored, the constructor adopts
 * "tur" if that is the device language. Otherwise onStateChanged fills the gap once the start page
 * loads, and it also takes the list of available content languages from that page.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.network.CommunicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentSettingsModel implements StartPageState.StartPageStateListener {
  public static final String              CONTENT_LANGUAGE_ISO639_3_KEY = "ContentSettingsModel.iso639_3";
  public static final String              CONTENT_SORT_DIRECTION_KEY    = "ContentSettingsModel.sortDirection";
  public static final String              CONTENT_DISPLAY_MODE          = "ContentSettingsModel.displayMode";

  /**
   * Empty until a start page loads successfully; volatile because onStateChanged replaces the
   * whole list.
   */
  private volatile List<Language>         contentLanguages;

  /**
   * Null means no language has been chosen yet; getContentLanguage then reports "tur".
   */
  private volatile String                 iso639_3Cache;
  private CommunicationManager.SortDirection sortDirection;
  private DisplayMode                     displayMode;

  private PreferencesManager prefsManager          = ManagersFactory.getPrefferencesmanager();

  private List<ContentSettingsListener>   listeners             = new CopyOnWriteArrayList<ContentSettingsListener>();

  /*package*/ ContentSettingsModel() {
    contentLanguages = new ArrayList<Language>();
    restoreState();
    // Only a device language of "tur" is adopted here; any other language leaves the cache null
    // until onStateChanged runs.
    if (!isContentLanguageSet()) {
      String deviceiso639_3 = Locale.getDefault().getISO3Language();
      if (deviceiso639_3.equals("tur")) {
        iso639_3Cache = deviceiso639_3;
        saveContentLang(iso639_3Cache);
      }
    }
  }

  public void addListener(ContentSettingsListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ContentSettingsListener listener) {
    listeners.remove(listener);
  }

  public List<Language> getContentLanguages() {
    return contentLanguages;
  }

  public boolean isContentLanguagesLoaded() {
    return !contentLanguages.isEmpty();
  }

  /**
   * Compares the given code, ignoring case, with the first two letters of each loaded language id
   * and returns the first full id that matches; for example, "TU" finds "tur". Returns null when
   * nothing matches or no languages are loaded.
   */
  public String getIso639_3(String locale) {
    String iso639_3 = null;
    if (isContentLanguagesLoaded()) {
      for (Language language : contentLanguages) {
        if (locale.equalsIgnoreCase(language.getId().substring(0, 2))) {
          iso639_3 = language.getId();
          break;
        }
      }
    }
    return iso639_3;
  }

  public void setSortDirection(CommunicationManager.SortDirection sortDirection) {
    // Enum values compare by identity, so setting the current direction again neither saves nor
    // notifies.
    if (this.sortDirection != sortDirection) {
      this.sortDirection = sortDirection;
      saveSortDirection(sortDirection);
      notifyListeners(sortDirection);
    }
  }

  public void setDisplayMode(DisplayMode displayMode) {
    if (this.displayMode != displayMode) {
      this.displayMode = displayMode;
      saveDisplayMode(displayMode);
      notifyListeners(displayMode);
    }
  }

  public CommunicationManager.SortDirection getSortDirection() {
    return sortDirection;
  }

  public DisplayMode getDisplayMode() {
    return displayMode;
  }

  /**
   * Returns the index of the current language in the loaded list, or 0 when it is absent, unset or
   * the list is empty. For example, with ids [eng, tur] and cache "tur" it returns 1.
   */
  public int getCurrentLangPositionInContentLangList() {
    int langPosition = 0;
    for (int i = 0; i < contentLanguages.size(); i++) {
      if (contentLanguages.get(i).getId().equals(iso639_3Cache)) {
        langPosition = i;
        break;
      }
    }
    return langPosition;
  }

  public synchronized void setContentLanguage(String iso639_3) {
    // The argument must be non-null because equals is called on it; repeating the current code
    // does nothing.
    if (!iso639_3.equals(iso639_3Cache)) {
      iso639_3Cache = iso639_3;
      saveContentLang(iso639_3);
      notifyListeners(iso639_3);
    }
  }

  public void setDefaultContentLanguage() {
    setContentLanguage("tur");
  }

  public boolean isContentLanguageSet() {
    return iso639_3Cache != null;
  }

  public synchronized String getContentLanguage() {
    return iso639_3Cache != null ? iso639_3Cache : "tur";
  }

  @Override
  public void onStateChanged(StartPageState state) {
    // Acts only on a successful load and then unregisters, so content languages come from the
    // first successful start page alone.
    if (state.isLoadedSuccessfully()) {
      ModelsFactory.getStartPageModel().removeListener(this);
      this.contentLanguages = state.getStartPage().getContentLanguages();
      if (!isContentLanguageSet()) {
        String deviceiso639_3 = "tur";
        List<Language> contentLanguages = state.getStartPage().getContentLanguages();
        for (Language languge : contentLanguages) {
          // If "tur" is offered, it is set through setContentLanguage, which persists it and
          // notifies listeners. Otherwise the cache is set to "tur" and saved without any
          // notification.
          if (languge.getId().equals(deviceiso639_3)) {
            setContentLanguage(languge.getId());
            return;
          }
        }
        iso639_3Cache = "tur";
        saveContentLang(iso639_3Cache);
      }
    }
  }

  private void notifyListeners(String iso639_3) {
    for (ContentSettingsListener listener : listeners) {
      listener.onContentLanguageChanged(iso639_3);
    }
  }

  private void notifyListeners(CommunicationManager.SortDirection sortDirection) {
    for (ContentSettingsListener listener : listeners) {
      listener.onSortDirectionChanged(sortDirection);
    }
  }

  private void notifyListeners(DisplayMode displayMode) {
    for (ContentSettingsListener listener : listeners) {
      listener.onDisplayModeChanged(displayMode);
    }
  }

  private void restoreState() {
    iso639_3Cache = prefsManager.getContentLanguage();
    sortDirection = prefsManager.getContentSortDirection();
    displayMode = prefsManager.getContentDisplayMode();
  }

  private void saveContentLang(String iso639_3) {
    prefsManager.setContentLanguage(iso639_3);
  }

  private void saveSortDirection(CommunicationManager.SortDirection sortDirection) {
    prefsManager.setContentSortDirection(sortDirection);
  }

  private void saveDisplayMode(DisplayMode displayMode) {
    prefsManager.setContentDisplayMode(displayMode);
  }

  public interface ContentSettingsListener {
    public void onContentLanguageChanged(String iso639_3);

    public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection);

    public void onDisplayModeChanged(DisplayMode displayMode);
  }

  public enum DisplayMode {
    FRAME, LIST
  }

}
