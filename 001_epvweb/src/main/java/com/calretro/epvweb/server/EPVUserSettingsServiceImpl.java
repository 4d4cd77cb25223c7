/*
 * Stores and reads a user's web viewer display settings (colours, click speeds, help state, report
 * area width and viewing flags) as an EPVUserSettingsData object. The public RPC methods work on
 * the user's preference store: saving writes each field under a webviewer_ key, loading reads
 * those keys back and folds the two help keys into one HELP_STATE, and deleting rewrites the keys
 * with fixed defaults. Overloads without a user id act on getCurrentUserId(), and the name
 * argument is passed along but never reaches the preference helpers. Private helpers also keep the
 * same fields in a WebViewerSettings database table, where a user without a row gets the '@system'
 * row, and in .rec property files under USERS_DATA. The saved-settings list joins three fixed
 * names with the file names found in the user's Custom settings directory.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.UserPreferences;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server-side implementation of the RPC service.
 */
public class EPVUserSettingsServiceImpl extends EPVWebLayoutServiceImpl implements EPVUserSettingsService {

    /**
     * Upserts one WebViewerSettings row for user from the colour, flag, help and speed fields of
     * data; POPUP_ANIMATION_SPEED is not stored. Text and numbers go inside quotes and the four
     * flags are written as bare true/false words. HELP_STATE lands in the DynamicHelp column as
     * its number, which is why the readers also accept a number there. An SQLException is logged
     * with its SQL state and message and not rethrown, so the caller cannot tell whether the row
     * was written.
     */
    private void saveSettingsDB(String user, EPVUserSettingsData data) {

        try {

            Connection con = IMEnv.getDB();
            Statement st = con.createStatement();

            // ON DUPLICATE KEY UPDATE turns the insert into an overwrite when it clashes with an
            // existing unique or primary key. Each VALUES(col) copies that column's value from the
            // attempted insert.
            String query = "INSERT INTO WebViewerSettings (USERID,CBackground,CMenu,CText,CAnnotationDefault,"
                    + "CAnnotationDefaultSelected,CImageOverlay,CLayoutGridBackground,CLayoutGridMovement,"
                    + "ShowScannedDocuments,ShowAnnotations,UseMultipleMonitors,DefaultLinking,DynamicHelp,"
                    + "DoubleClickSpeed,LongClickSpeed,ReportAreaSize) VALUES ('"
                    + user + "','" + data.BACKGROUND_COLOR + "','" + data.MENU_COLOR + "','" + data.TEXT_COLOR + "','" + data.ANNOTATION_DEFAULT_COLOR + "','"
                    + data.ANNOTATION_DEFAULT_SELECTED_COLOR + "','" + data.IMAGE_OVERLAYS_COLOR + "','" + data.LAYOUT_GRID_BACKGROUND + "','"
                    + data.LAYOUT_GRID_MOVEMENT + "'," + data.SHOW_SCANNED_DOCUMENTS + "," + data.SHOW_ANNOTATIONS
                    + "," + data.ENABLE_WINDOW_OPEN + "," + data.DEFAULT_LINKING + ",'"
                    + data.HELP_STATE + "','" + data.DOUBLE_CLICK_SPEED + "','" + data.LONG_CLICK_SPEED + "','" + data.REPORT_AREA_WIDTH + "')"
                    + " ON DUPLICATE KEY UPDATE "
                    + "USERID=VALUES(USERID), "
                    + "CBackground=VALUES(CBackground), "
                    + "CMenu=VALUES(CMenu), "
                    + "CText=VALUES(CText), "
                    + "CAnnotationDefault=VALUES(CAnnotationDefault), "
                    + "CAnnotationDefaultSelected=VALUES(CAnnotationDefaultSelected), "
                    + "CImageOverlay=VALUES(CImageOverlay), "
                    + "CLayoutGridBackground=VALUES(CLayoutGridBackground), "
                    + "CLayoutGridMovement=VALUES(CLayoutGridMovement), "
                    + "ShowScannedDocuments=VALUES(ShowScannedDocuments), "
                    + "ShowAnnotations=VALUES(ShowAnnotations), "
                    + "UseMultipleMonitors=VALUES(UseMultipleMonitors), "
                    + "DefaultLinking=VALUES(DefaultLinking), "
                    + "DynamicHelp=VALUES(DynamicHelp), "
                    + "DoubleClickSpeed=VALUES(DoubleClickSpeed), "
                    + "LongClickSpeed=VALUES(LongClickSpeed), "
                    + "ReportAreaSize=VALUES(ReportAreaSize)";

            st.execute(query);

        } catch (SQLException e) {
            Helper.ERRORLOG(e.getSQLState() + "|" + e.getMessage());
        }

    }

    /**
     * Writes data into the user's preference store under webviewer_ keys, turning booleans into
     * the strings true/false and numbers into their text. load() comes before the setters so the
     * save at the end writes the loaded store with these keys changed, not a store holding only
     * these keys.
     */
    private void saveSettingsCFG(String user, EPVUserSettingsData data) {

        UserPreferences up = new UserPreferences(user);

        up.load();
        up.setPreference("webviewer_CBackground", data.BACKGROUND_COLOR);
        up.setPreference("webviewer_CMenu", data.MENU_COLOR);
        up.setPreference("webviewer_CText", data.TEXT_COLOR);
        up.setPreference("webviewer_CAnnotationDefault", data.ANNOTATION_DEFAULT_COLOR);
        up.setPreference("webviewer_CAnnotationDefaultSelected", data.ANNOTATION_DEFAULT_SELECTED_COLOR);
        up.setPreference("webviewer_CImageOverlay", data.IMAGE_OVERLAYS_COLOR);
        up.setPreference("webviewer_CLayoutGridBackground", data.LAYOUT_GRID_BACKGROUND);
        up.setPreference("webviewer_CLayoutGridMovement", data.LAYOUT_GRID_MOVEMENT);
        up.setPreference("webviewer_show_scanned", (data.SHOW_SCANNED_DOCUMENTS) ? "true" : "false");
        up.setPreference("webviewer_ShowAnnotations", (data.SHOW_ANNOTATIONS) ? "true" : "false");
        up.setPreference("webviewer_DefaultLinking", (data.DEFAULT_LINKING) ? "true" : "false");
        up.setPreference("webviewer_UseMultipleMonitors", (data.ENABLE_WINDOW_OPEN) ? "true" : "false");
        up.setPreference("webviewer_help_state", "" + data.HELP_STATE);
        // Both help keys come from HELP_STATE. State 0 gives help_state 0 and dynamic_help false,
        // and state 1 gives help_state 1 and dynamic_help true. loadUserSettingsCFG turns this
        // pair back into one state.
        up.setPreference("webviewer_dynamic_help", (data.HELP_STATE == 0) ? "false" : "true");
        up.setPreference("webviewer_doubleclick_speed", "" + data.DOUBLE_CLICK_SPEED);
        up.setPreference("webviewer_LongClickSpeed", "" + data.LONG_CLICK_SPEED);
        up.setPreference("webviewer_reportarea_size", "" + data.REPORT_AREA_WIDTH);

        up.save();

    }

    /**
     * The name argument is ignored, so settings go to the given user's preference store and not to
     * the database table.
     */
    @Override
    public void saveSettings(String user, String name, EPVUserSettingsData data) {
        saveSettingsCFG(user, data);
    }

    /**
     * Saves for the signed-in user by taking the id from getCurrentUserId().
     */
    @Override
    public void saveSettings(String name, EPVUserSettingsData data) {
        saveSettings(getCurrentUserId(), name, data);
    }

    private void loadServerSettings(EPVUserSettingsData data) {

        try {

            Connection con = IMEnv.getDB();
            Statement st = con.createStatement();

            String query = "SELECT * FROM WebViewerSettings WHERE USERID='@system'";

            ResultSet rs = st.executeQuery(query);

            if (rs.next() == false) {

                // No system row yet: fill in the defaults and store them
                data.DOUBLE_CLICK_SPEED = 500;
                data.LONG_CLICK_SPEED = 500;
                data.REPORT_AREA_WIDTH = 30;
                data.HELP_STATE = 2;
                data.SHOW_SCANNED_DOCUMENTS = true;
                data.SHOW_ANNOTATIONS = false;
                data.DEFAULT_LINKING = true;
                data.ENABLE_WINDOW_OPEN = false;
                data.BACKGROUND_COLOR = "#000000";
                data.MENU_COLOR = "#4c4c4c";
                data.TEXT_COLOR = "#ffffff";
                data.ANNOTATION_DEFAULT_COLOR = "#00ffd8";
                data.ANNOTATION_DEFAULT_SELECTED_COLOR = "#ffffff";
                data.IMAGE_OVERLAYS_COLOR = "#00ffd8";
                data.LAYOUT_GRID_BACKGROUND = "#b2b2b2";
                data.LAYOUT_GRID_MOVEMENT = "#4c4c4c";

                saveSettingsDB("@system", data);

                return;

            }

            // The speed and width columns are read as text and then parsed, so a stored '500.0'
            // becomes 500.0. Text that is not a number throws NumberFormatException, which the
            // SQLException handler below does not catch.
            data.DOUBLE_CLICK_SPEED = Float.parseFloat(rs.getString("DoubleClickSpeed"));
            data.LONG_CLICK_SPEED = Float.parseFloat(rs.getString("LongClickSpeed"));
            data.REPORT_AREA_WIDTH = Integer.parseInt(rs.getString("ReportAreaSize"));

            try {

                // DynamicHelp may hold true/false words or a help state number. 'true' maps to 2,
                // 'false' to 0 and '1' to 1, while non-numeric text such as 'on' falls back to 2.
                // The IllegalArgumentException catch works because NumberFormatException is a
                // subclass of it.
                String help = rs.getString("DynamicHelp");
                if (help.equals("true")) {
                    data.HELP_STATE = 2;
                }
                else if (help.equals("false")) {
                    data.HELP_STATE = 0;
                }
                else {
                    data.HELP_STATE = Integer.parseInt(help);
                }

            } catch (IllegalArgumentException e) {
                data.HELP_STATE = 2;
            }

            // getBoolean reads the flag columns that saveSettingsDB writes as bare true/false.
            data.SHOW_SCANNED_DOCUMENTS = rs.getBoolean("ShowScannedDocuments");
            data.SHOW_ANNOTATIONS = rs.getBoolean("ShowAnnotations");
            data.DEFAULT_LINKING = rs.getBoolean("DefaultLinking");
            data.ENABLE_WINDOW_OPEN = rs.getBoolean("UseMultipleMonitors");
            data.BACKGROUND_COLOR = rs.getString("CBackground");
            data.MENU_COLOR = rs.getString("CMenu");
            data.TEXT_COLOR = rs.getString("CText");
            data.ANNOTATION_DEFAULT_COLOR = rs.getString("CAnnotationDefault");
            data.ANNOTATION_DEFAULT_SELECTED_COLOR = rs.getString("CAnnotationDefaultSelected");
            data.IMAGE_OVERLAYS_COLOR = rs.getString("CImageOverlay");
            data.LAYOUT_GRID_BACKGROUND = rs.getString("CLayoutGridBackground");
            data.LAYOUT_GRID_MOVEMENT = rs.getString("CLayoutGridMovement");
        } catch (SQLException e) {
            Helper.ERRORLOG(e.getSQLState() + "|" + e.getMessage());
        }

    }

    private EPVUserSettingsData loadServerSettings(String user) {
        EPVUserSettingsData ret;

        //Settings are taken from the system row in the db
        ret = new EPVUserSettingsData();

        loadServerSettings(ret);

        //The popup animation speed comes from the user's preferences

        UserPreferences prefs = new UserPreferences(user);
        prefs.load();
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text. The
            // catch then uses 500 and writes '500' back to the user's preferences, so the next
            // load parses cleanly.
            ret.POPUP_ANIMATION_SPEED = Integer.parseInt(prefs.getPreference("animations"));
        } catch (IllegalArgumentException e) {
            ret.POPUP_ANIMATION_SPEED = 500;
            prefs.setPreference("animations", "500");
            prefs.save();
        }
        return ret;
    }


    //USER settings section

    private void loadUserSettingsDB(String user, EPVUserSettingsData data) {

        // Reads the user's own WebViewerSettings row, binding the id as a statement parameter, and
        // fills data field by field in the same way as the '@system' reader. SQL errors are logged
        // and swallowed.
        try {

            Connection con = IMEnv.getDB();

            String query = "SELECT * FROM WebViewerSettings WHERE USERID=?";
            PreparedStatement st = con.prepareStatement(query);
            st.setString(1, user);

            ResultSet rs = st.executeQuery();

            // A user with no row of their own gets the '@system' settings instead. That call may
            // create the '@system' row with defaults, but the user still has no row afterwards.
            if (rs.next() == false) {

                loadServerSettings(data);

                return;
            }

            data.DOUBLE_CLICK_SPEED = Float.parseFloat(rs.getString("DoubleClickSpeed"));
            data.LONG_CLICK_SPEED = Float.parseFloat(rs.getString("LongClickSpeed"));
            data.REPORT_AREA_WIDTH = Integer.parseInt(rs.getString("ReportAreaSize"));

            try {

                // Same DynamicHelp mapping as for the system row: true gives 2, false gives 0, a
                // number is kept as is, and anything else gives 2.
                String help = rs.getString("DynamicHelp");
                if (help.equals("true")) {
                    data.HELP_STATE = 2;
                }
                else if (help.equals("false")) {
                    data.HELP_STATE = 0;
                }
                else {
                    data.HELP_STATE = Integer.parseInt(help);
                }

            } catch (IllegalArgumentException e) {
                data.HELP_STATE = 2;
            }

            data.SHOW_SCANNED_DOCUMENTS = rs.getBoolean("ShowScannedDocuments");
            data.SHOW_ANNOTATIONS = rs.getBoolean("ShowAnnotations");
            data.DEFAULT_LINKING = rs.getBoolean("DefaultLinking");
            data.ENABLE_WINDOW_OPEN = rs.getBoolean("UseMultipleMonitors");
            data.BACKGROUND_COLOR = rs.getString("CBackground");
            data.MENU_COLOR = rs.getString("CMenu");
            data.TEXT_COLOR = rs.getString("CText");
            data.ANNOTATION_DEFAULT_COLOR = rs.getString("CAnnotationDefault");
            data.ANNOTATION_DEFAULT_SELECTED_COLOR = rs.getString("CAnnotationDefaultSelected");
            data.IMAGE_OVERLAYS_COLOR = rs.getString("CImageOverlay");
            data.LAYOUT_GRID_BACKGROUND = rs.getString("CLayoutGridBackground");
            data.LAYOUT_GRID_MOVEMENT = rs.getString("CLayoutGridMovement");
        } catch (SQLException e) {
            Helper.ERRORLOG(e.getSQLState() + "|" + e.getMessage());
        }

    }

    private EPVUserSettingsData loadUserSettings(String user) {
        EPVUserSettingsData ret;

        ret = new EPVUserSettingsData();

        loadUserSettingsDB(user, ret);

        //The popup animation speed comes from the user's preferences

        UserPreferences prefs = new UserPreferences(user);
        prefs.load();
        try {
            ret.POPUP_ANIMATION_SPEED = Integer.parseInt(prefs.getPreference("animations"));
        } catch (IllegalArgumentException e) {
            ret.POPUP_ANIMATION_SPEED = 500;
            prefs.setPreference("animations", "500");
            prefs.save();
        }
        return ret;
    }

    /**
     * The name argument is ignored; the result comes only from the user's preference store.
     */
    @Override
    public EPVUserSettingsData loadSettings(String user, String name) {
        return loadUserSettingsCFG(user);
    }

    /**
     * Rebuilds settings from the webviewer_ preference keys that saveSettingsCFG or
     * deleteSettingsCFG write. Colour values are taken as stored. Each flag is true only when its
     * preference is exactly the string true, so null or 'TRUE' gives false.
     */
    private EPVUserSettingsData loadUserSettingsCFG(String user) {

        EPVUserSettingsData data = new EPVUserSettingsData();
        UserPreferences up = new UserPreferences(user);

        up.load();
        data.BACKGROUND_COLOR = up.getPreference("webviewer_CBackground");
        data.MENU_COLOR = up.getPreference("webviewer_CMenu");
        data.TEXT_COLOR = up.getPreference("webviewer_CText");
        data.ANNOTATION_DEFAULT_COLOR = up.getPreference("webviewer_CAnnotationDefault");
        data.ANNOTATION_DEFAULT_SELECTED_COLOR = up.getPreference("webviewer_CAnnotationDefaultSelected");
        data.IMAGE_OVERLAYS_COLOR = up.getPreference("webviewer_CImageOverlay");
        data.LAYOUT_GRID_BACKGROUND = up.getPreference("webviewer_CLayoutGridBackground");
        data.LAYOUT_GRID_MOVEMENT = up.getPreference("webviewer_CLayoutGridMovement");
        data.SHOW_SCANNED_DOCUMENTS = "true".equals(up.getPreference("webviewer_show_scanned"));
        data.SHOW_ANNOTATIONS = "true".equals(up.getPreference("webviewer_ShowAnnotations"));
        data.DEFAULT_LINKING = "true".equals(up.getPreference("webviewer_DefaultLinking"));
        data.ENABLE_WINDOW_OPEN = "true".equals(up.getPreference("webviewer_UseMultipleMonitors"));
        String help = up.getPreference("webviewer_dynamic_help");
        // help_state and the speed and width keys must hold numbers. For any other text or null,
        // parseInt and parseFloat throw NumberFormatException. Unlike animations below, that
        // exception is not caught here and leaves the method.
        int hState = Integer.parseInt(up.getPreference("webviewer_help_state"));

        // For example, dynamic_help true with help_state 0 gives HELP_STATE 2, and with help_state
        // 1 it gives 1. dynamic_help false, or any value other than true, gives 0 whatever
        // help_state holds.
        if ("true".equals(help)) {
            if (hState == 0) {
                hState = 2;
            }
            data.HELP_STATE = hState;
        }
        else {
            data.HELP_STATE = 0;
        }

        data.DOUBLE_CLICK_SPEED = Float.parseFloat(up.getPreference("webviewer_doubleclick_speed"));
        data.LONG_CLICK_SPEED = Float.parseFloat(up.getPreference("webviewer_LongClickSpeed"));
        data.REPORT_AREA_WIDTH = Integer.parseInt(up.getPreference("webviewer_reportarea_size"));
        try {
            // Only animations has a fallback: null or unparsable text gives 500, and nothing is
            // written back.
            data.POPUP_ANIMATION_SPEED = Integer.parseInt(up.getPreference("animations"));
        } catch (IllegalArgumentException e) {
            data.POPUP_ANIMATION_SPEED = 500;
        }

        return data;
    }

    /**
     * Formats the user's settings as lines of KEY:value, each ended by a newline, for example
     * 'HELP_STATE:2'. Values come from loadSettings and are joined by string concatenation, so a
     * null colour prints as null. SHOW_SCANNED_DOCUMENTS and ENABLE_WINDOW_OPEN are not included
     * in the text.
     */
    public String loadSettingsUrl(String id, String name) {

        EPVUserSettingsData settings = loadSettings(id, name);

        String ret = "";

        ret += "ANNOTATION_DEFAULT_COLOR:" + settings.ANNOTATION_DEFAULT_COLOR + "\n";
        ret += "ANNOTATION_DEFAULT_SELECTED_COLOR:" + settings.ANNOTATION_DEFAULT_SELECTED_COLOR + "\n";
        ret += "BACKGROUND_COLOR:" + settings.BACKGROUND_COLOR + "\n";
        ret += "DOUBLE_CLICK_SPEED:" + settings.DOUBLE_CLICK_SPEED + "\n";
        ret += "HELP_STATE:" + settings.HELP_STATE + "\n";
        ret += "IMAGE_OVERLAYS_COLOR:" + settings.IMAGE_OVERLAYS_COLOR + "\n";
        ret += "LAYOUT_GRID_BACKGROUND:" + settings.LAYOUT_GRID_BACKGROUND + "\n";
        ret += "LAYOUT_GRID_MOVEMENT:" + settings.LAYOUT_GRID_MOVEMENT + "\n";
        ret += "LONG_CLICK_SPEED:" + settings.LONG_CLICK_SPEED + "\n";
        ret += "MENU_COLOR:" + settings.MENU_COLOR + "\n";
        ret += "POPUP_ANIMATION_SPEED:" + settings.POPUP_ANIMATION_SPEED + "\n";
        ret += "REPORT_AREA_WIDTH:" + settings.REPORT_AREA_WIDTH + "\n";
        ret += "TEXT_COLOR:" + settings.TEXT_COLOR + "\n";
        ret += "DEFAULT_LINKING:" + settings.DEFAULT_LINKING + "\n";
        ret += "SHOW_ANNOTATIONS:" + settings.SHOW_ANNOTATIONS + "\n";

        return ret;
    }

    /**
     * Loads for the signed-in user through getCurrentUserId().
     */
    @Override
    public EPVUserSettingsData loadSettings(String name) {
        return loadSettings(getCurrentUserId(), name);
    }

    /**
     * Reads WebViewerSettings.rec in the USERS_DATA directory, sets the listed keys to fixed
     * default values and writes the file back. The file is read first so the write starts from its
     * current contents.
     */
    private void createFactorySettings() {

        String file = null;
        IMProperties props = new IMProperties();

        file = IMEnvBase.getEnv("USERS_DATA") + "/" + "WebViewerSettings.rec";
        props.recRead(file);
        props.setProperty("DOUBLE_CLICK_SPEED", "500.0");
        props.setProperty("LONG_CLICK_SPEED", "500.0");
        props.setProperty("REPORT_AREA_WIDTH", "30");
        props.setProperty("DEFAULT_DYNAMIC_HELP", "false");
        props.setProperty("SHOW_SCANNED_DOCUMENTS", "true");
        props.setProperty("SHOW_ANNOTATIONS", "false");
        props.setProperty("DEFAULT_LINKING", "true");
        props.setProperty("ENABLE_WINDOW_OPEN", "false");

        props.setProperty("BACKGROUND_COLOR", "#000000");
        props.setProperty("MENU_COLOR", "#4c4c4c");
        props.setProperty("TEXT_COLOR", "#ffffff");
        props.setProperty("ANNOTATION_DEFAULT_COLOR", "#00ffd8");
        props.setProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", "#ffffff");
        props.setProperty("IMAGE_OVERLAYS_COLOR", "#00ffd8");
        props.setProperty("LAYOUT_GRID_BACKGROUND", "#b2b2b2");
        props.setProperty("LAYOUT_GRID_MOVEMENT", "#4c4c4c");

        props.recWrite(file);

    }

    /**
     * Copies the listed setting keys from the .rec file at from into the .rec file at to. to is
     * read first so its other entries are part of what is written back. When from does not exist,
     * it logs the path and returns without touching to.
     */
    private void copy(String from, String to) {

        if (!isFileExists(from)) {
            Helper.ERRORLOG("Missing file for copying: " + from);
            return;
        }

        IMProperties fromp = new IMProperties();
        IMProperties top = new IMProperties();

        fromp.recRead(from);
        top.recRead(to);

        top.setProperty("DOUBLE_CLICK_SPEED", fromp.getProperty("DOUBLE_CLICK_SPEED"));
        top.setProperty("LONG_CLICK_SPEED", fromp.getProperty("LONG_CLICK_SPEED"));
        top.setProperty("POPUP_ANIMATION_SPEED", fromp.getProperty("POPUP_ANIMATION_SPEED"));
        top.setProperty("REPORT_AREA_WIDTH", fromp.getProperty("REPORT_AREA_WIDTH"));
        top.setProperty("DEFAULT_DYNAMIC_HELP", fromp.getProperty("DEFAULT_DYNAMIC_HELP"));
        top.setProperty("SHOW_SCANNED_DOCUMENTS", fromp.getProperty("SHOW_SCANNED_DOCUMENTS"));
        top.setProperty("SHOW_ANNOTATIONS", fromp.getProperty("SHOW_ANNOTATIONS"));
        top.setProperty("DEFAULT_LINKING", fromp.getProperty("DEFAULT_LINKING"));
        top.setProperty("ENABLE_WINDOW_OPEN", fromp.getProperty("ENABLE_WINDOW_OPEN"));

        top.setProperty("BACKGROUND_COLOR", fromp.getProperty("BACKGROUND_COLOR"));
        top.setProperty("MENU_COLOR", fromp.getProperty("MENU_COLOR"));
        top.setProperty("TEXT_COLOR", fromp.getProperty("TEXT_COLOR"));
        top.setProperty("ANNOTATION_DEFAULT_COLOR", fromp.getProperty("ANNOTATION_DEFAULT_COLOR"));
        top.setProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", fromp.getProperty("ANNOTATION_DEFAULT_SELECTED_COLOR"));
        top.setProperty("IMAGE_OVERLAYS_COLOR", fromp.getProperty("IMAGE_OVERLAYS_COLOR"));
        top.setProperty("LAYOUT_GRID_BACKGROUND", fromp.getProperty("LAYOUT_GRID_BACKGROUND"));
        top.setProperty("LAYOUT_GRID_MOVEMENT", fromp.getProperty("LAYOUT_GRID_MOVEMENT"));

        top.recWrite(to);

    }

    private void deleteSettingsDB(String user) {

        try {

            Connection con = IMEnv.getDB();
            String query = "DELETE FROM WebViewerSettings WHERE USERID=?";
            PreparedStatement st = con.prepareStatement(query);
            st.setString(1, user);
            st.execute();

        } catch (SQLException e) {
            Helper.ERRORLOG(e.getSQLState() + "|" + e.getMessage());
        }

    }

    /**
     * Resets rather than removes: each listed webviewer_ key is overwritten with a default.
     * dynamic_help is set to true and help_state to 2, so loading gives HELP_STATE 2. The
     * animations preference is not touched.
     */
    private void deleteSettingsCFG(String user) {

        UserPreferences up = new UserPreferences(user);
        up.load();
        up.setPreference("webviewer_doubleclick_speed", "500");
        up.setPreference("webviewer_dynamic_help", "true");
        up.setPreference("webviewer_reportarea_size", "30");
        up.setPreference("webviewer_show_scanned", "true");
        up.setPreference("webviewer_CBackground", "#000000");
        up.setPreference("webviewer_CMenu", "#4C4C4C");
        up.setPreference("webviewer_CText", "#FFFFFF");
        up.setPreference("webviewer_CAnnotationDefault", "#00FFD8");
        up.setPreference("webviewer_CAnnotationDefaultSelected", "#FFFFFF");
        up.setPreference("webviewer_CImageOverlay", "#00FFD8");
        up.setPreference("webviewer_CLayoutGridBackground", "#B2B2B2");
        up.setPreference("webviewer_CLayoutGridMovement", "#4C4C4C");
        up.setPreference("webviewer_ShowAnnotations", "false");
        up.setPreference("webviewer_DefaultLinking", "true");
        up.setPreference("webviewer_UseMultipleMonitors", "false");
        up.setPreference("webviewer_help_state", "2");
        up.setPreference("webviewer_LongClickSpeed", "500");

        up.save();

    }

    /**
     * The name argument is ignored. This resets the user's preference keys and leaves any database
     * row for the user in place.
     */
    @Override
    public void deleteSettings(String u, String name) {
        deleteSettingsCFG(u);
    }

    @Override
    public void deleteSettings(String name) {
        deleteSettings(getCurrentUserId(), name);
    }

    /**
     * Returns File.exists() for the path. Any exception from building or checking the File is
     * logged and printed, and the method returns false.
     */
    private boolean isFileExists(String text) {
        try {
            File file = new File(text);

            if (!file.exists()) {
                return false;
            }
            else {
                return true;
            }


        } catch (Exception e) {
            Helper.ERRORLOG("isSetupExists exception happened:" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds USERS_DATA/<username>/Settings and creates it, with any missing parents, as a side
     * effect. The result of mkdirs is ignored, and the path is returned either way.
     */
    private String getSettingsDirectoryName(String username) {
        String returnName = IMEnvBase.getEnv("USERS_DATA") + "/" + username + "/Settings";

        new File(returnName).mkdirs();

        return returnName;
    }

    /**
     * Throws IllegalArgumentException when user differs from getCurrentUserId(), so one user
     * cannot list another's settings. Returns the three fixed names first, then one name per entry
     * in Settings/Custom, which is created if absent.
     */
    @Override
    public ArrayList<String> getSavedSettingsList(String user) {
        if (!getCurrentUserId().equals(user))
            throw new IllegalArgumentException("Settings list of another user: " + user);

        ArrayList<String> ret = new ArrayList<String>();

        ret.add("FACTORY_DEFAULT");
        ret.add("USER_DEFAULT");
        ret.add("COMPUTER_DEFAULT");

        String file = null;

        file = getSettingsDirectoryName(user) + "/Custom/";

        File f = new File(file);
        f.mkdirs();

        // File.list() gives no guaranteed order, so the custom names follow whatever order the
        // file system returns.
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(f.list()));

        for (int i = 0; i < names.size(); ++i) {
            // Everything from the last dot on is cut off, so 'Night.rec' gives 'Night' and
            // 'a.b.rec' gives 'a.b'. Every entry must contain a dot, because substring(0, -1)
            // throws.
            ret.add(names.get(i).substring(0, names.get(i).lastIndexOf(".")));
        }

        return ret;
    }

    /**
     * Lists for the signed-in user, so the ownership check in the overload compares that id with
     * itself.
     */
    @Override
    public ArrayList<String> getSavedSettingsList() {
        return getSavedSettingsList(getCurrentUserId());
    }

}
