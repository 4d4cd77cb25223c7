/*
 * Reads, writes, lists and deletes per-user viewer layouts kept as .rec property files under
 * USERS_DATA/<user>/Layouts. Layout names map to files in one way: USER_DEFAULT is
 * UserDefault.rec, COMPUTER_DEFAULT is a file named after the client's remote address, and any
 * other name is Custom/<name>.rec, which ERImaParser.isInside must accept as lying within Custom.
 * getLayout parses the keys count, <i>type, <i>value, AugDescSize<i> and AugDesc<i>|<j> into an
 * EPVWebLayoutSetup, and saveLayout writes the same keys back. When a read finds no user default,
 * a single type-0 layout with value 1|1 is created first.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.EPVWebLayoutService;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remote service for layouts; the one-argument overloads act for the user of the current session.
 */
public class EPVWebLayoutServiceImpl extends EPBaseRemoteServiceServlet implements
        EPVWebLayoutService {


    @Override
    public EPVWebLayoutSetup getLayout(String layout_name) {
        // Delegates with the current session's user id, so a client can only reach its own layouts
        // through this overload.
        return getLayout(getCurrentUserId(), layout_name);
    }
    /**
     * Builds a text form of layout 0 only: type, value and description count, then one line per
     * description, each ending in a newline; returns null when a custom layout file is missing.
     */
    protected String getLayoutApp(String user_id, String layout_name) {
        //returns string with layout information
        IMProperties props = new IMProperties();
        String file = null;
        if (layout_name.equals("USER_DEFAULT")) {
            file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
            if (!isFileExists(file)) {
                createUserDefault(user_id);
            }
        } else if (layout_name.equals("COMPUTER_DEFAULT")) {
            // When reading, COMPUTER_DEFAULT falls back to UserDefault.rec if no file exists for
            // this client's address, creating the default if needed.
            file = getLayoutsDirectoryName(user_id) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
            if (!isFileExists(file)) {
                file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
                if (!isFileExists(file)) {
                    createUserDefault(user_id);
                }
            }
        } else {
            file = getLayoutsDirectoryName(user_id) + "/Custom/" + layout_name + ".rec";
            // Throws unless ERImaParser.isInside accepts the built path as lying within the user's
            // Custom folder.
            if (!ERImaParser.isInside(new File(getLayoutsDirectoryName(user_id) + "/Custom"), new File(file)))
                throw new IllegalArgumentException("Layout outside of its folder: " + layout_name);
            if (!isFileExists(file)) {
                Helper.ERRORLOG("ERROR Layout:" + file + " DOES NOT EXIST");
                return null;
            }
        }
        props.recRead(file);
        String ret = "";

        ret += props.getProperty("0type") + "\n";
        ret += props.getProperty("0value") + "\n";
        // A missing size key yields "0", so no description lines follow.
        String augs = props.getProperty("AugDescSize" + "0", "0");
        ret += augs + "\n";
        int cnt;
        try {
            cnt = Integer.parseInt(augs);
        } catch (NumberFormatException e) {
            // A non-numeric count still returns the three header lines, without descriptions.
            return ret;
        }
        for (int j = 0; j < cnt; j++) {
            // A null description saved as the text NULL is returned here as NULL, unlike
            // getLayout, which maps it back to null.
            ret += props.getProperty("AugDesc" + "0" + "|" + j, "") + "\n";
        }

        return ret;
    }
    @Override
    public EPVWebLayoutSetup getLayout(String user_id, String layout_name) {
        IMProperties props = new IMProperties();
        String file = null;
        if (layout_name.equals("USER_DEFAULT")) {
            file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
            if (!isFileExists(file)) {
                createUserDefault(user_id);
            }
        } else if (layout_name.equals("COMPUTER_DEFAULT")) {
            file = getLayoutsDirectoryName(user_id) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
            if (!isFileExists(file)) {
                file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
                if (!isFileExists(file)) {
                    createUserDefault(user_id);
                }
            }
        } else {
            file = getLayoutsDirectoryName(user_id) + "/Custom/" + layout_name + ".rec";
            if (!ERImaParser.isInside(new File(getLayoutsDirectoryName(user_id) + "/Custom"), new File(file)))
                throw new IllegalArgumentException("Layout outside of its folder: " + layout_name);
            if (!isFileExists(file)) {
                Helper.ERRORLOG("ERROR Layout:" + file + " DOES NOT EXIST");
                return null;
            }
        }
        props.recRead(file);
        ArrayList<List<int[]>> lists = new ArrayList<>();
        // The count key must exist; Integer.parseInt(null) throws NumberFormatException.
        int count = Integer.parseInt(props.getProperty("count"));
        // Only the first layout is parsed even when the file declares more, so the result holds at
        // most one list.
        if (count > 1) {
            count = 1;
        }
        ArrayList<List<String>> allDescs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ArrayList<String> descs = new ArrayList<>();
            int dcount = Integer.parseInt(props.getProperty("AugDescSize" + i, "0"));
            for (int j = 0; j < dcount; j++) {
                // The NULL marker written by saveLayout is turned back into a null entry.
                String d = props.getProperty("AugDesc" + i + "|" + j, "NULL");
                if (d.equals("NULL")) descs.add(null);
                else descs.add(d);
            }
            allDescs.add(descs);

            ArrayList<int[]> list = new ArrayList<>();
            int type = Integer.parseInt(props.getProperty(i + "type"));
            // Element 0 of every list is a one-element array holding the type; saveLayout reads
            // the type from there.
            list.add(new int[]{type});
            String s = props.getProperty(i + "value");
            // Type 0 stores a single x|y pair, e.g. "1|1" gives the array {1, 1} after the type
            // entry.
            if (type == 0) {
                int x = Integer.parseInt(s.substring(0, s.indexOf("|")));
                s = s.substring(s.indexOf("|") + 1);
                int y = Integer.parseInt(s);
                list.add(new int[]{x, y});
            } else {
                // Other types store groups of four values, each followed by "|", e.g.
                // "0|0|50|100|" gives {0, 0, 50, 100}; once the last group is consumed s is empty
                // and the loop stops.
                while (s.length() > 1) {
                    int x = Integer.parseInt(s.substring(0, s.indexOf("|")));
                    s = s.substring(s.indexOf("|") + 1);
                    int y = Integer.parseInt(s.substring(0, s.indexOf("|")));
                    s = s.substring(s.indexOf("|") + 1);
                    int w = Integer.parseInt(s.substring(0, s.indexOf("|")));
                    s = s.substring(s.indexOf("|") + 1);
                    int h = Integer.parseInt(s.substring(0, s.indexOf("|")));
                    s = s.substring(s.indexOf("|") + 1);
                    list.add(new int[]{x, y, w, h});
                }
            }
            lists.add(list);
        }
        return new EPVWebLayoutSetup(lists, allDescs);
    }

    @Override
    public void saveLayout(String layout_name, EPVWebLayoutSetup setup) {
        saveLayout(getCurrentUserId(), layout_name, setup);
    }
    @Override
    public void saveLayout(String user_id, String layout_name, EPVWebLayoutSetup setup) {
        IMProperties props = new IMProperties();
        String file = null;
        if (layout_name.equals("USER_DEFAULT")) {
            file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
        } else if (layout_name.equals("COMPUTER_DEFAULT")) {
            file = getLayoutsDirectoryName(user_id) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
        } else {
            file = getLayoutsDirectoryName(user_id) + "/Custom/" + layout_name + ".rec";
            if (!ERImaParser.isInside(new File(getLayoutsDirectoryName(user_id) + "/Custom"), new File(file)))
                throw new IllegalArgumentException("Layout outside of its folder: " + layout_name);
        }
        // Reading and then clearing means no key of the old file survives; every key is rewritten
        // from the setup.
        props.recRead(file);
        props.clear();
        // All layouts of the setup are written, though getLayout reads back only the first.
        props.setProperty("count", "" + setup.l_size());
        for (int i = 0; i < setup.l_size(); i++) {
            List<int[]> list = setup.getLayout(i);
            for (int j = 0; j < list.size(); j++) {
            }
            // The type is taken from element 0 of the list, matching the shape getLayout produces.
            int type = list.get(0)[0];
            props.setProperty(i + "type", "" + type);

            props.setProperty("AugDescSize" + i, "" + setup.getLayoutDescs(i).size());
            for (int j = 0; j < setup.getLayoutDescs(i).size(); j++) {
                String l = setup.getLayoutDescs(i).get(j);
                props.setProperty("AugDesc" + i + "|" + j, (l == null) ? "NULL" : l);
            }

            String s = "";
            if (type == 0) {
                // For type 0 only the first two values of element 1 are kept.
                s = list.get(1)[0] + "|" + list.get(1)[1];
            } else {
                for (int j = 1; j < list.size(); j++) {
                    // Each group ends with "|" because getLayout's parser reads every value up to
                    // a separator.
                    s = s.concat(list.get(j)[0] + "|" + list.get(j)[1] + "|" + list.get(j)[2] + "|" + list.get(j)[3] + "|");
                }
            }
            props.setProperty(i + "value", s);
        }
        props.recWrite(file);
        // Called only after the file is written, and given the same path.
        IMAdminToolbox.createWebViewerLayout(file);
    }

    @Override
    public void deleteLayout(String layout_name) {
        deleteLayout(getCurrentUserId(), layout_name);
    }
    @Override
    public void deleteLayout(String user_id, String layout_name) {
        if (layout_name.equals("USER_DEFAULT")) {
            // Deleting USER_DEFAULT resets it to the built-in default rather than removing the
            // file.
            createUserDefault(user_id);
        } else if (layout_name.equals("COMPUTER_DEFAULT")) {
            String file = getLayoutsDirectoryName(user_id) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
            File f = new File(file);
            // File.delete returns false for a missing file as well, so then only a log entry is
            // made and deleteWebViewerLayout is not called.
            if (!f.delete()) {
                Helper.ERRORLOG("Failed to delete layout: " + file);
                return;
            }
            // Passes the current session, even when user_id names another user.
            IMAdminToolbox.deleteWebViewerLayout(file, getCurrentSession());
        } else {
            String file = getLayoutsDirectoryName(user_id) + "/Custom/" + layout_name + ".rec";
            if (!ERImaParser.isInside(new File(getLayoutsDirectoryName(user_id) + "/Custom"), new File(file)))
                throw new IllegalArgumentException("Layout outside of its folder: " + layout_name);
            File f = new File(file);
            if (!f.delete()) {
                Helper.ERRORLOG("Failed to delete layout: " + file);
                return;
            }
            IMAdminToolbox.deleteWebViewerLayout(file, getCurrentSession());
        }
    }

    /**
     * Overwrites UserDefault.rec with one type-0 layout whose value is 1|1.
     */
    private void createUserDefault(String user_id) {
        String file = getLayoutsDirectoryName(user_id) + "/" + "UserDefault.rec";
        IMProperties props = new IMProperties();
        props.setProperty("count", "1");
        props.setProperty("0type", "0");
        props.setProperty("0value", "1|1");
        props.recWrite(file);
    }

    private String getLayoutsDirectoryName(String username) {
        // mkdirs runs on every call, so callers can write into the returned folder without
        // creating it first.
        String return_value = IMEnvBase.getEnv("USERS_DATA") + "/" + username + "/" + "Layouts";
        new File(return_value).mkdirs();

        return return_value;
    }

    /**
     * Returns true for any existing path, file or directory; an exception is logged and treated as
     * absent.
     */
    private boolean isFileExists(String file) {
        try {
            File f1 = new File(file);
            if (!f1.exists()) return false;
            return true;
        } catch (Exception e) {
            Helper.ERRORLOG("isLayoutExists exception happened:" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the names with newlines and no trailing newline; single mode keeps only custom layouts
     * whose count is exactly 1.
     */
    public String getLayoutsListApp(String user_id) {
        List<String> list = getLayoutsList(user_id, true);
        String ret = "";
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            ret += s;
            if (i != list.size() - 1) ret += "\n";
        }
        return ret;
    }

    @Override
    public List<String> getLayoutsList() {
        return getLayoutsList(getCurrentUserId());
    }

    /**
     * The two fixed names always come first; each custom entry is a file name with its last
     * extension removed.
     */
    private List<String> getLayoutsList(String user_id, boolean single) {
        ArrayList<String> ret = new ArrayList<>();
        ret.add("USER_DEFAULT");
        ret.add("COMPUTER_DEFAULT");
        String file = null;
        file = getLayoutsDirectoryName(user_id) + "/Custom/";
        File f = new File(file);
        f.mkdirs();
        ArrayList<String> names = new ArrayList<>(Arrays.asList(f.list()));
        for (int i = 0; i < names.size(); i++) {
            if (single) {
                IMProperties props = new IMProperties();
                props.recRead(file + names.get(i));
                int count;
                try {
                    // In single mode, files with a missing or non-numeric count are left out of
                    // the list.
                    count = Integer.parseInt(props.getProperty("count"));
                } catch (NumberFormatException e) {
                    continue;
                }
                if (count != 1) continue;
            }
            ret.add(names.get(i).substring(0, names.get(i).lastIndexOf(".")));
        }

        return ret;
    }

    @Override
    public List<String> getLayoutsList(String user_id) {
        // Rejects any user id other than the current session's; getLayoutsListApp makes no such
        // check.
        if (!getCurrentUserId().equals(user_id))
            throw new IllegalArgumentException("Layouts list of another user: " + user_id);
        return getLayoutsList(user_id, false);
    }
}
