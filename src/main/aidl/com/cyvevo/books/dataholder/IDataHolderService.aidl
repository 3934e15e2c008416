package com.cyvevo.books.dataholder;

/** ReaderDataService's shared strings and analytics events, for the other processes. */
interface IDataHolderService {
    void putString(String key, String value);
    String getString(String key);
    void removeString(String key);
    void sendGoogleAnaliticsEvent(String category, String action, String label);
    void sendGoogleAnaliticsEvVal(String category, String action, String label, long value);
    void sendGoogleAnaliticsTiming(String category, String event, String label, long duration_ms);
}
