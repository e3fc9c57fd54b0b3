/*
 * Gson model of the app's maintenance reply. The outer maintenance field is null when its key is
 * absent, and a missing is_maintenance reads as false.
 */
package com.galratix.games.api.store;

import com.google.gson.annotations.SerializedName;

/**
 * アプリのメンテナンス情報 {"maintenance":{"is_maintenance","title","message"}}.
 */
public class MaintenanceInfoModel {

    private Maintenance maintenance;

    public Maintenance getMaintenance() {
        return maintenance;
    }

    public static class Maintenance {
        @SerializedName("is_maintenance")
        private boolean isMaintenance;
        private String title;
        private String message;

        public boolean isMaintenance() {
            return isMaintenance;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
