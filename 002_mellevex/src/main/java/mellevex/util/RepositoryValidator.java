/*
 * Checks the setup of the three storage repositories (data, processed and cache) and returns the
 * findings as one HTML report of plain lines, red errors and brown warnings. validateAll is the
 * entry point: it reads the free-space limits, the disk_info partition totals and the server
 * flags, then calls validateOne for each repository in index order. validateOne loads
 * repository.cfg into that repository's RepoData, reports its limits, then builds a MountData per
 * mount point through getMountData and checks it with validateMount. The repository limits stored
 * in m_repoData serve as defaults for mounts that have no limits of their own. They also feed the
 * final cache-size check, so validateOne must run before both.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class RepositoryValidator {
    /**
     * Base directories, resolved from the environment when the class loads; positions 0, 1 and 2
     * match DATA, PROCESSED and CACHE and the labels in DISPLAYREPO.
     */
    private static final String[] REPOSITORIES = {IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"), IMEnvBase.getEnv("REPOSITORY_PROCESSED"), IMEnvBase.getEnv("REPOSITORY_CACHE")};
    private static final String[] DISPLAYREPO = {"Data", "Processed", "Cache"};
    /**
     * Bit flags for the value returned by RepositoryHandler.getRepositoryStatus; several can be
     * set at once, so validateOne tests them with a mask.
     */
    private static final int REPOSITORY_STATUS_OK = 0;
    private static final int REPOSITORY_STATUS_REMIND = 1;
    private static final int REPOSITORY_STATUS_WARN = 2;
    private static final int REPOSITORY_STATUS_WARN2 = 4;
    private static final int REPOSITORY_STATUS_WARN3 = 8;
    private static final int REPOSITORY_STATUS_SWITCH = 16;
    private static final int REPOSITORY_STATUS_CANNOTMOVE = 32;
    private static final int REPOSITORY_STATUS_FULL = 64;
    private static final int REPOSITORY_STATUS_INCOMPLETE = 128;
    private static final int REPOSITORY_STATUS_MISSING = 256;
    private static final int DATA = 0;
    private static final int PROCESSED = 1;
    private static final int CACHE = 2;
    /**
     * Keys that repository.cfg may hold; the two night keys are accepted only in a mount's
     * repositorypart.cfg, since they are not in ALLPROPS.
     */
    private static final String PROP_MOUNT = "mountPoints";
    private static final String PROP_LEGACY = "legacyDir";
    private static final String PROP_REMIND = "remindLimit";
    private static final String PROP_WARN1 = "warnLimit";
    private static final String PROP_WARN2 = "warn2Limit";
    private static final String PROP_WARN3 = "warn3Limit";
    private static final String PROP_SWITCH = "switchLimit";
    private static final String PROP_FULL = "fullLimit";
    private static final String PROP_CLEAN = "cleanLimit";
    private static final String PROP_MOVE = "moveLimit";
    private static final String PROP_NOMOVE = "nomoveTime";
    private static final String PROP_NOMOVESEC = "nomoveTimeSeconds";
    private static final String PROP_ISCLEARABLE = "isClearable";
    private static final String PROP_TYPE = "type";
    private static final String PROP_NIGHTMANAGE = "nightManagement";
    private static final String PROP_NIGHTMUL = "nightVolumemul";
    /**
     * ALLPROPS and PROPSDEFAULTS are parallel: entry i of PROPSDEFAULTS is the display text for
     * key i, so both arrays must keep the same order and length (14).
     */
    private static final String[] ALLPROPS = {PROP_MOUNT, PROP_LEGACY, PROP_REMIND, PROP_WARN1, PROP_WARN2, PROP_WARN3, PROP_SWITCH, PROP_FULL, PROP_CLEAN, PROP_MOVE, PROP_NOMOVE, PROP_NOMOVESEC, PROP_ISCLEARABLE, PROP_TYPE};
    /**
     * Percentage above which full, move and clean limits draw the ext3 warning.
     */
    private static final float EXT3_LIMIT = 95.0F;
    private static final float REMIND_DEFAULT = 80.0F;
    private static final float WARN1_DEFAULT = 90.0F;
    private static final float WARN2_DEFAULT = 91.0F;
    private static final float WARN3_DEFAULT = 92.0F;
    private static final float SWITCH_DEFAULT = 93.0F;
    private static final float FULL_DEFAULT = 94.0F;
    private static final float CLEAN_DEFAULT = 98.0F;
    private static final float MOVE_DEFAULT = 99.0F;
    private static final String[] PROPSDEFAULTS = {"empty, means whole repository is 1 mount", "no legacy", "80.0", "90.0", "91.0", "92.0", "93.0", "94.0", "98.0", "99.0", "1 (day)", "empty, means nomoveTime applies", "false", "empty"};
    /**
     * One entry per repository, filled by validateOne and read again by getMountData and by the
     * cache check in validateAll.
     */
    private RepoData[] m_repoData = new RepoData[REPOSITORIES.length];
    private Set<String> m_knownProps = new HashSet<>();
    private IMProperties m_propDefs = new IMProperties();
    private Set<String> m_knownPropsMount = new HashSet<>();
    /**
     * Limit settings taken from the environment and from limit.conf.
     */
    private IMProperties m_prpLimit = new IMProperties();
    private int m_safetyFreePercent = 0;
    private int m_remindFreePercent = 0;
    private int m_minimalCachePercent = 0;
    private boolean m_readOnly = false;
    private boolean m_dbOnly = false;
    /**
     * Parsed disk_info data: category ("DATA", "CACHE") to partition key to the Properties holding
     * TOTAL, FREE and MYUSED; null until validateAll parses it.
     */
    Map<String, HashMap<String, Properties>> m_partitionMaps = null;
    Map<String, Properties> m_dataPartMap = null;
    Map<String, Properties> m_cachePartMap = null;

    /**
     * Prepares the default RepoData for each repository and the sets of known keys for
     * repository.cfg and repositorypart.cfg. It also stores the display defaults, which
     * validateOne uses for isClearable when the key is absent.
     */
    public RepositoryValidator() {
        int i;
        for(i = 0; i < REPOSITORIES.length; ++i) {
            this.m_repoData[i] = new RepoData();
        }

        for(i = 0; i < ALLPROPS.length; ++i) {
            this.m_knownProps.add(ALLPROPS[i]);
            this.m_propDefs.setProperty(ALLPROPS[i], PROPSDEFAULTS[i]);
        }

        this.m_knownPropsMount.add(PROP_SWITCH);
        this.m_knownPropsMount.add(PROP_FULL);
        this.m_knownPropsMount.add(PROP_CLEAN);
        this.m_knownPropsMount.add(PROP_MOVE);
        this.m_knownPropsMount.add(PROP_TYPE);
        this.m_knownPropsMount.add(PROP_NIGHTMANAGE);
        this.m_knownPropsMount.add(PROP_NIGHTMUL);
    }

    /**
     * Returns defaultValue when the key is absent or its text is not an integer; every failure,
     * including a null value, is swallowed by the catch.
     */
    public static int getIntValue(Properties properties, String key, int defaultValue) {
        int value = defaultValue;

        try {
            value = Integer.parseInt(properties.getProperty(key));
        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * Returns defaultValue only when the key is absent; text that is present but not a float
     * throws, and callers catch that to warn while the target field keeps its earlier value.
     */
    public static float getFloatValue(Properties properties, String key, float defaultValue) throws NumberFormatException {
        if (properties.getProperty(key) == null) {
            return defaultValue;
        } else {
            return Float.parseFloat(properties.getProperty(key));
        }
    }

    /**
     * Wraps the message as a bold red HTML line; warning does the same in brown.
     */
    private static String error(String message) {
        return "<B><FONT color=red>ERROR: " + message + "<BR></FONT></B>";
    }

    private static String warning(String message) {
        return "<B><FONT color=brown>WARNING: " + message + "<BR></FONT></B>";
    }

    // Uses shell commands to decide whether the mount has its filesystem to itself.
    private boolean isMountDedicated(String path) {
        String[] cmd = new String[]{"/bin/sh", "-c", "remainder"};
        cmd[2] = "readlink -n -f " + path;
        Helper.DEBUG("dedicated command:" + Helper.toString(cmd));
        RunCommandResult result = Helper.runCommandEx(cmd, null);
        if (result.getExitCode() != 0) {
            Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
            return false;
        } else {
            String realMount = result.getOutput();
            Helper.DEBUG("realmntAbs:" + realMount);
            cmd[2] = "df -P -k " + path + " | tail -n +2 |awk '{print $6}'|xargs readlink -n -f";
            Helper.DEBUG("dedicated command:" + Helper.toString(cmd));
            result = Helper.runCommandEx(cmd, null);
            if (result.getExitCode() != 0) {
                Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
                return false;
            } else {
                String fsRoot = result.getOutput();
                Helper.DEBUG("fsAbs:" + fsRoot);
                if (realMount.equals(fsRoot)) {
                    return true;
                } else {
                    cmd[2] = "dirname " + realMount;
                    Helper.DEBUG("dedicated command (2):" + Helper.toString(cmd));
                    result = Helper.runCommandEx(cmd, null);
                    if (result.getExitCode() != 0) {
                        Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
                        return false;
                    } else {
                        String mountParent = result.getOutput();
                        Helper.DEBUG("mntParent:" + mountParent);
                        // Compares the parent against a string literal.
                        if (mountParent.equals("fsAbs")) {
                            return false;
                        } else {
                            cmd[2] = "ls -1 " + fsRoot + "|grep -v \"^lost+found$\"|wc -l";
                            Helper.DEBUG("dedicated command (3):" + Helper.toString(cmd));
                            result = Helper.runCommandEx(cmd, null);
                            if (result.getExitCode() != 0) {
                                Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
                                return false;
                            } else {
                                String dirCount = result.getOutput();
                                Helper.DEBUG("dircnt:" + dirCount);
                                return "1".equals(dirCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the report section and figures for one mount, where mountPath is appended to the
     * repository base (an empty path means the base directory itself). It must run after
     * validateOne has parsed the repository limits, because those are copied in whenever
     * repositorypart.cfg is missing or empty, or lacks a limit key.
     */
    private MountData getMountData(int index, String mountPath) {
        MountData data = new MountData();
        data.m_mountPath = mountPath;
        data.m_mountAbs = REPOSITORIES[index] + mountPath;
        data.m_message.append("<BR><B><FONT size=4>Mount: " + data.m_mountAbs + "</FONT></B><BR><BR>");
        // A missing folder returns at once with m_exists false, so callers skip validateMount and
        // the per-mount counters for it.
        if (!(new File(data.m_mountAbs)).exists()) {
            data.m_message.append(error("the folder of this mount doesn't exist!"));
            data.m_exists = false;
            return data;
        } else {
            File file = new File(data.m_mountAbs);
            long totalSpace = file.getTotalSpace();
            long usedSpace = totalSpace - file.getUsableSpace();
            // Integer percent of the filesystem that is not usable, truncated: total 1000 and
            // usable 250 give used 750 and 75.
            data.m_useperc = usedSpace * 100L / totalSpace;
            Vector<String> command = new Vector<>();
            command.add("/bin/sh");
            command.add("-c");
            // The first df column is the device, which validateOne uses to spot two mounts sharing
            // one disk.
            command.add("df -P -k " + data.m_mountAbs + " | tail -n +2 |awk '{print $1}'");
            Helper.DEBUG("disk command:" + Helper.toString(command));
            RunCommandResult result = Helper.runCommandEx(command.toArray(new String[0]), null);
            if (result.getExitCode() != 0) {
                data.m_message.append(error("Disk of the mount cannot be detected!"));
            } else {
                Helper.DEBUG("disk output:" + result.getOutput());
                data.m_disk = result.getOutput();
                data.m_message.append("Mounted on: " + data.m_disk + "<BR><BR>");
            }

            data.m_isDedicated = this.isMountDedicated(data.m_mountAbs);
            String cfgPath = data.m_mountAbs + "/repositorypart.cfg";
            if (!(new File(cfgPath)).exists()) {
                data.m_message.append(error("repositorypart.cfg not found!"));
                data.m_switchLimit = this.m_repoData[index].m_switchLimit;
                data.m_fullLimit = this.m_repoData[index].m_fullLimit;
                data.m_moveLimit = this.m_repoData[index].m_moveLimit;
                data.m_cleanLimit = this.m_repoData[index].m_cleanLimit;
            } else {
                // When the file exists, its keys are echoed one per line and any key outside
                // m_knownPropsMount draws a misspelling warning.
                data.m_cfgProps.recRead(cfgPath, 2);
                if (data.m_cfgProps.isEmpty()) {
                    data.m_message.append("Found empty repositorypart.cfg<BR>");
                    data.m_switchLimit = this.m_repoData[index].m_switchLimit;
                    data.m_fullLimit = this.m_repoData[index].m_fullLimit;
                    data.m_moveLimit = this.m_repoData[index].m_moveLimit;
                    data.m_cleanLimit = this.m_repoData[index].m_cleanLimit;
                } else {
                    data.m_message.append("Found repositorypart.cfg:<BR>");
                    Enumeration keys = data.m_cfgProps.keys();

                    while(keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        data.m_message.append("&nbsp;&nbsp;&nbsp;" + key + " = " + data.m_cfgProps.getProperty(key, "") + "<BR>");
                        if (!this.m_knownPropsMount.contains(key)) {
                            data.m_message.append(warning(" unknown property in repositorypart.cfg (may be misspelling!):'" + key + "'"));
                        }
                    }

                    // Each limit falls back to the repository value when its key is absent; a
                    // value that fails to parse leaves the field unset and adds a warning.
                    try {
                        data.m_switchLimit = getFloatValue(data.m_cfgProps, PROP_SWITCH, this.m_repoData[index].m_switchLimit);
                    } catch (NumberFormatException e) {
                        data.m_message.append(warning("couldn't parse value for switchLimit :" + data.m_cfgProps.getProperty(PROP_SWITCH)));
                    }

                    try {
                        data.m_fullLimit = getFloatValue(data.m_cfgProps, PROP_FULL, this.m_repoData[index].m_fullLimit);
                    } catch (NumberFormatException e) {
                        data.m_message.append(warning("couldn't parse value for fullLimit :" + data.m_cfgProps.getProperty(PROP_FULL)));
                    }

                    try {
                        data.m_moveLimit = getFloatValue(data.m_cfgProps, PROP_MOVE, this.m_repoData[index].m_moveLimit);
                    } catch (NumberFormatException e) {
                        data.m_message.append(warning("couldn't parse value for moveLimit :" + data.m_cfgProps.getProperty(PROP_MOVE)));
                    }

                    try {
                        data.m_cleanLimit = getFloatValue(data.m_cfgProps, PROP_CLEAN, this.m_repoData[index].m_cleanLimit);
                    } catch (NumberFormatException e) {
                        data.m_message.append(warning("couldn't parse value for cleanLimit :" + data.m_cfgProps.getProperty(PROP_CLEAN)));
                    }
                }
            }

            return data;
        }
    }

    /**
     * Returns only the used percentage when repositorypart.cfg was empty or missing, since the
     * limits then merely mirror the repository ones already checked. Otherwise it applies the same
     * ordering rules as validateOne to this mount's limits.
     */
    private String validateMount(MountData data, int index) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<BR>Used percentage: " + data.m_useperc + "<BR>");
        if (!data.m_cfgProps.isEmpty()) {
            if (data.m_fullLimit <= data.m_switchLimit) {
                buffer.append(error("fullLimit is not greater than switchLimit which is incorrect"));
            }

            if (data.m_moveLimit <= data.m_cleanLimit) {
                buffer.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
            }

            if (this.m_repoData[index].m_isClearable && data.m_moveLimit > data.m_fullLimit) {
                buffer.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository's mount!"));
            }

            // The ext3 checks fire only for keys set in this mount's own file, not for values
            // inherited from repository.cfg.
            if (this.m_repoData[index].m_isClearable && data.m_cfgProps.getProperty(PROP_MOVE) != null && data.m_moveLimit > EXT3_LIMIT) {
                buffer.append(warning("moveLimit is greater than 95.0 which is not optimal on ext3"));
            }

            if (data.m_cfgProps.getProperty(PROP_FULL) != null && data.m_fullLimit > EXT3_LIMIT) {
                buffer.append(warning("fullLimit is greater than 95.0 which is not optimal on ext3"));
            }
        }

        return buffer.toString();
    }

    /**
     * Reports one repository: its status, the contents of repository.cfg with defaults shown for
     * absent keys, and its parsed limits stored into m_repoData[index]. Consistency checks on
     * those limits follow, and then each mount is reported. It reads m_dbOnly, so validateAll sets
     * that flag before calling it.
     */
    private String validateOne(int index) throws IOException {
        StringBuffer buffer = new StringBuffer();
        RepoData data = this.m_repoData[index];
        buffer.append("<BR><B><FONT size=6>" + DISPLAYREPO[index] + " repository</FONT></B><BR><BR>");
        buffer.append("Base directory: " + REPOSITORIES[index] + "<BR>");
        int status = (new RepositoryHandler(REPOSITORIES[index])).getRepositoryStatus();
        String prefix = "Repository status: ";
        String text;
        // Only the most severe bit is reported, tested from MISSING down to WARN. A status of 20
        // (SWITCH 16 plus WARN2 4) is therefore shown as Switch. The REMIND bit is not tested, so
        // a status of just 1 is shown as OK.
        if ((status & REPOSITORY_STATUS_MISSING) != 0) {
            buffer.append(error(prefix + "Missing"));
        } else if ((status & REPOSITORY_STATUS_FULL) != 0) {
            text = "Full";
            if ((status & REPOSITORY_STATUS_INCOMPLETE) != 0) {
                text = text + " and incomplete";
            }

            buffer.append(error(prefix + text));
        } else if ((status & REPOSITORY_STATUS_CANNOTMOVE) != 0) {
            buffer.append(warning(prefix + "Cannot move (there is no mount to move data to)"));
        } else if ((status & REPOSITORY_STATUS_SWITCH) != 0) {
            buffer.append(warning(prefix + "Switch (every mount is above switch limit)"));
        } else if ((status & REPOSITORY_STATUS_WARN3) != 0) {
            text = "Warn 3";
            if (index == DATA) {
                text = text + " (causing DISK_FULL)";
            }

            buffer.append(warning(prefix + text));
        } else if ((status & REPOSITORY_STATUS_WARN2) != 0) {
            buffer.append(warning(prefix + "Warn 2"));
        } else if ((status & REPOSITORY_STATUS_WARN) != 0) {
            buffer.append(warning(prefix + "Warn 1"));
        } else {
            buffer.append(prefix + "OK<BR>");
        }

        text = REPOSITORIES[index] + "/repository.cfg";
        if (!(new File(text)).exists()) {
            buffer.append(warning("repository.cfg file doesn't exist"));
        } else {
            String cfgText = Helper.readTextFile(text);
            // Backslashes are doubled before loading so that a loader treating backslash as an
            // escape keeps them literal; mountPoints uses them as separators.
            cfgText = Helper.replace(cfgText, "\\", "\\\\");
            ByteArrayInputStream stream = new ByteArrayInputStream(cfgText.getBytes());
            data.m_cfgProps.recLoad(stream, 2);
            stream.close();
            buffer.append("Found " + (data.m_cfgProps.isEmpty() ? "empty " : "") + "repository.cfg:<BR>");
        }

        IMProperties cfgProps = data.m_cfgProps;

        for(int p = 0; p < ALLPROPS.length; ++p) {
            String key = ALLPROPS[p];
            String value = cfgProps.getProperty(key, "(default) " + PROPSDEFAULTS[p]);
            buffer.append("&nbsp;&nbsp;&nbsp;" + key + " = " + value + "<BR>");
        }

        // The default text stored for isClearable is "false", so only an explicit "true" makes the
        // repository clearable.
        data.m_isClearable = "true".equals(cfgProps.getProperty(PROP_ISCLEARABLE, this.m_propDefs.getProperty(PROP_ISCLEARABLE)));

        // Defaults come from the constants; on a parse failure the field keeps the value set by
        // the RepoData constructor, which is the same constant.
        try {
            data.m_remindLimit = getFloatValue(data.m_cfgProps, PROP_REMIND, REMIND_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for remindLimit :" + data.m_cfgProps.getProperty(PROP_REMIND)));
        }

        try {
            data.m_warn1Limit = getFloatValue(data.m_cfgProps, PROP_WARN1, WARN1_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for warnLimit :" + data.m_cfgProps.getProperty(PROP_WARN1)));
        }

        try {
            data.m_warn2Limit = getFloatValue(data.m_cfgProps, PROP_WARN2, WARN2_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for warn2Limit :" + data.m_cfgProps.getProperty(PROP_WARN2)));
        }

        try {
            data.m_warn3Limit = getFloatValue(data.m_cfgProps, PROP_WARN3, WARN3_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for warn3Limit :" + data.m_cfgProps.getProperty(PROP_WARN3)));
        }

        try {
            data.m_switchLimit = getFloatValue(data.m_cfgProps, PROP_SWITCH, SWITCH_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for switchLimit :" + data.m_cfgProps.getProperty(PROP_SWITCH)));
        }

        try {
            data.m_fullLimit = getFloatValue(data.m_cfgProps, PROP_FULL, FULL_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for fullLimit :" + data.m_cfgProps.getProperty(PROP_FULL)));
        }

        try {
            data.m_cleanLimit = getFloatValue(data.m_cfgProps, PROP_CLEAN, CLEAN_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for cleanLimit :" + data.m_cfgProps.getProperty(PROP_CLEAN)));
        }

        try {
            data.m_moveLimit = getFloatValue(data.m_cfgProps, PROP_MOVE, MOVE_DEFAULT);
        } catch (NumberFormatException e) {
            buffer.append(warning("couldn't parse value for moveLimit :" + data.m_cfgProps.getProperty(PROP_MOVE)));
        }

        // On a Database Only server a non-empty repository.cfg is flagged for data and processed,
        // but not for cache.
        if (this.m_dbOnly && index != CACHE && !data.m_cfgProps.isEmpty()) {
            buffer.append(warning(DISPLAYREPO[index] + " repository is not empty for a Database Only server"));
        }

        Enumeration keys = cfgProps.keys();

        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (!this.m_knownProps.contains(key)) {
                buffer.append(warning(" unknown property in repository.cfg (may be misspelling!):'" + key + "'"));
            }
        }

        // Required order: switchLimit below fullLimit and cleanLimit below moveLimit, and for the
        // data repository warn3Limit below fullLimit. With the defaults that gives 93 < 94, 98 <
        // 99 and 92 < 94.
        if (data.m_fullLimit <= data.m_switchLimit) {
            buffer.append(error("fullLimit is not greater than switchLimit which is incorrect"));
        }

        if (data.m_moveLimit <= data.m_cleanLimit) {
            buffer.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
        }

        if (index == DATA && data.m_warn3Limit >= data.m_fullLimit) {
            buffer.append(error("fullLimit is not greater than warn3Limit (this creates DISK_FULL flag) which is incorrect"));
        }

        if (data.m_isClearable && data.m_cleanLimit > EXT3_LIMIT) {
            buffer.append(warning("cleanLimit is greater than 95.0 which is not optimal on ext3"));
        }

        if (data.m_fullLimit > EXT3_LIMIT) {
            buffer.append(warning("fullLimit is greater than 95.0 which is not optimal on ext3"));
        }

        // Cache is expected to be clearable and the other two not; exactly one of these two
        // warnings can appear.
        if (index == CACHE && !data.m_isClearable) {
            buffer.append(warning("the cache repository should be clearable"));
        } else if (index != CACHE && data.m_isClearable) {
            buffer.append(warning(DISPLAYREPO[index] + " repository should not be clearable"));
        }

        if (data.m_isClearable && data.m_moveLimit > data.m_fullLimit) {
            buffer.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository!"));
        }

        String mounts = cfgProps.getProperty(PROP_MOUNT, "").trim();
        Helper.DEBUG("mounts:'" + mounts + "'");
        MountData mountData;
        // No mountPoints means the whole repository is one mount at the base directory; only then
        // are the multi-mount checks below skipped.
        if ("".equals(mounts)) {
            mountData = this.getMountData(index, mounts);
            data.m_mountData.add(mountData);
            buffer.append(mountData.m_message);
            if (mountData.m_exists) {
                buffer.append(this.validateMount(mountData, index));
            }
        } else {
            // fastIndex is the first mount of type "fast", and lastFreeIndex the last existing
            // mount under its full limit. fullCount counts existing mounts at or above it. All
            // three feed the ordering warnings after the loop.
            int fastIndex = -1;
            int mountIndex = 0;
            int lastFreeIndex = -1;
            int fullCount = 0;
            // disk -> first mount found on it
            IMProperties disks = new IMProperties();

            // Entries are split on backslash and each gets a leading slash. The value data1\data2
            // yields /data1 and /data2 under the base, and mountIndex counts every entry, missing
            // ones included.
            for(StringTokenizer tokenizer = new StringTokenizer(mounts, "\\"); tokenizer.hasMoreTokens(); ++mountIndex) {
                String mountPath = "/" + tokenizer.nextToken();
                mountData = this.getMountData(index, mountPath);
                data.m_mountData.add(mountData);
                buffer.append(mountData.m_message);
                if (mountData.m_exists) {
                    buffer.append(this.validateMount(mountData, index));
                    if (fastIndex == -1 && "fast".equals(mountData.m_cfgProps.getProperty(PROP_TYPE))) {
                        fastIndex = mountIndex;
                    }

                    if (mountData.m_useperc < mountData.m_fullLimit) {
                        lastFreeIndex = mountIndex;
                    } else {
                        ++fullCount;
                    }

                    // disks maps each device to the first mount seen on it, so a second mount on
                    // the same device draws a warning naming both.
                    if (disks.getProperty(mountData.m_disk) != null) {
                        buffer.append(warning("These mounts are on the same disk, which doesn't make too much sense: " + disks.getProperty(mountData.m_disk) + " and " + mountData.m_mountAbs));
                    } else {
                        disks.setProperty(mountData.m_disk, mountData.m_mountAbs);
                    }

                    if (!mountData.m_isDedicated) {
                        if (mountIndex >= 1) {
                            buffer.append(warning("This mount: " + mountData.m_mountAbs + " is not dedicated (means: there are other things on its disk). It's recommended that 2nd, 3rd, etc. mounts are dedicated."));
                        } else {
                            buffer.append(warning("This mount: " + mountData.m_mountAbs + " is not dedicated (means: there are other things on its disk). Please consider to make it a dedicated mount."));
                        }
                    }
                }
            }

            if (fastIndex >= 1) {
                buffer.append(warning("There's a 'fast' mount (" + data.m_mountData.get(fastIndex).m_mountAbs + ") and it's not the first one of the mountPoints in the repository.cfg. It's recommended to put into 1st place, because studies' location is checked in the order of mountPoints."));
            }

            // With mounts A and B full and C below its limit, lastFreeIndex is 2 and fullCount is
            // 2, which equals size minus 1. The warning fires because the only free mount is not
            // first.
            if (data.m_mountData.size() > 1 && lastFreeIndex > 0 && fullCount == data.m_mountData.size() - 1) {
                buffer.append(warning("There's only 1 mount (" + data.m_mountData.get(lastFreeIndex).m_mountAbs + ") which is not full, and it's not the first one of the mountPoints in the repository.cfg. It's recommended to put into 1st place, because studies' location is checked in the order of mountPoints."));
            }
        }

        return buffer.toString();
    }

    /**
     * Entry point that builds the whole report. It needs the limit settings and disk_info totals
     * first, and m_dbOnly must be set before the per-repository loop reads it. The cache check
     * also needs m_repoData[CACHE] to be filled by validateOne(CACHE) before it runs.
     */
    public String validateAll() throws IOException, IMException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<BR><B><FONT size=6>General information</FONT></B><BR><BR>");

        try {
            // Environment values are set first and limit.conf is read afterwards; any failure
            // reading the environment is ignored, leaving the file and the defaults below.
            this.m_prpLimit.setProperty("SAFETY_FREE_LIMIT", IMEnvBase.getEnv("SAFETY_FREE_LIMIT"));
            this.m_prpLimit.setProperty("MINIMAL_CACHE_SIZE", IMEnvBase.getEnv("MINIMAL_CACHE_SIZE"));
        } catch (Throwable e) {
        }

        this.m_prpLimit.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
        // A missing NO_DELETE key counts as "true", so the server is read only unless limit.conf
        // says otherwise.
        this.m_readOnly = "true".equals(this.m_prpLimit.getProperty("NO_DELETE", "true"));
        this.m_safetyFreePercent = getIntValue(this.m_prpLimit, "SAFETY_FREE_LIMIT", 10);
        this.m_minimalCachePercent = getIntValue(this.m_prpLimit, "MINIMAL_CACHE_SIZE", 15);
        // Remind limit defaults to five points above the safety limit: safety 10 gives 15.
        this.m_remindFreePercent = getIntValue(this.m_prpLimit, "REMIND_FREE_LIMIT", this.m_safetyFreePercent + 5);
        if (this.m_readOnly) {
            buffer.append("This is a 'read only' (a.k.a. NO_DELETE) server<BR>");
            if ("yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
                buffer.append(warning("NO_DELETE is set for this server, though it has internal archive."));
            }
        }

        buffer.append("Safety free limit: " + this.m_safetyFreePercent + "%<BR>");
        buffer.append("Remind free limit: " + this.m_remindFreePercent + "%<BR>");
        buffer.append("Minimal cache size: " + this.m_minimalCachePercent + "%<BR>");
        long dataTotal = 0L;
        long dataFree = 0L;
        long cacheUsed = 0L;
        long cacheTotal = 0L;

        String key;
        try {
            // Sums TOTAL and FREE over every DATA partition; a parse failure adds an error and
            // leaves the maps as far as they were filled.
            this.m_partitionMaps = MakeSpaceTask.parseDiskInfo();
            this.m_dataPartMap = this.m_partitionMaps.get("DATA");
            this.m_cachePartMap = this.m_partitionMaps.get("CACHE");
            Iterator<String> it = this.m_dataPartMap.keySet().iterator();

            while(it.hasNext()) {
                key = it.next();
                Properties props = this.m_dataPartMap.get(key);
                dataTotal += Long.parseLong(props.getProperty("TOTAL"));
                dataFree += Long.parseLong(props.getProperty("FREE"));
                if (this.m_cachePartMap.containsKey(key)) {
                    cacheUsed += Long.parseLong(this.m_cachePartMap.get(key).getProperty("MYUSED"));
                }
            }
        } catch (IMException e) {
            buffer.append(error("Couldn't parse disk_info file:" + e.getMessage()));
        }

        // Skipped on read-only servers and when no DATA map was parsed.
        if (!this.m_readOnly && this.m_dataPartMap != null) {
            // annual volume spread over the days of a year, in Kbytes
            double dailyVolume = VolumeChecker.predictAnnualVolume() / (365.0D * 1024.0D);
            // dataTotal is divided by 100 before multiplying, so it truncates: 1,000,000 KB with
            // safety 10 and minimal cache 15 gives 10,000 times 25, which is 250,000 KB. That is
            // compared with one day's predicted volume.
            double cleanupSpace = (double)(dataTotal / 100L * (this.m_safetyFreePercent + this.m_minimalCachePercent));
            if ((int)cleanupSpace < (int)dailyVolume) {
                buffer.append(warning("the space the daily cleanup process tries to create is " + (int)cleanupSpace + " Kbytes, is less then the predicted daily study volume, which is " + (int)dailyVolume + " Kbytes"));
            }
        }

        DotcomDevice device = DotcomConfig.selfDevice();
        if (device == null) {
            buffer.append("selfdevice null<BR>");
        }

        if (device != null && device.isDbOnly()) {
            buffer.append("This is a Database Only server<BR>");
            this.m_dbOnly = true;
        }

        if ((new File(IMEnvBase.getEnv("DISK_FULL_FLAG_FILE"))).exists()) {
            buffer.append(warning("The DISK_FULL flag is actually on on this server!"));
        }

        // Lock files whose last change is more than 86,400,000 ms (one day) old are reported as
        // possibly stuck.
        File[] lockFiles = (new File(IMEnvBase.getEnv("LOCK_VAR"))).listFiles(new FilterNames("semaphore_IMRepositoryHandler-", 1));
        if (lockFiles != null) {
            for(int j = 0; j < lockFiles.length; ++j) {
                File file = lockFiles[j];
                if (file.lastModified() < System.currentTimeMillis() - 86400000L) {
                    buffer.append(warning("possibly stuck repository lock file found (older than 1 day) :" + file.getAbsolutePath()));
                }
            }
        }

        // The cache check runs right after validateOne(CACHE), when the cache fullLimit from
        // repository.cfg is known.
        for(int i = 0; i < REPOSITORIES.length; ++i) {
            buffer.append(this.validateOne(i));
            if (i == CACHE && this.m_cachePartMap != null) {
                for (String cacheKey : this.m_cachePartMap.keySet()) {
                    cacheTotal += Long.parseLong(this.m_cachePartMap.get(cacheKey).getProperty("TOTAL"));
                }

                // Needed is DATA total times the minimal cache percent, and available is CACHE
                // total times the cache fullLimit percent, both in hundredths. DATA 2,000,000 at
                // 15 gives 300,000. CACHE 400,000 at 94 gives 376,000, so there is no warning.
                long needed = dataTotal / 100L * this.m_minimalCachePercent;
                long available = (long)(cacheTotal / 100L * this.m_repoData[CACHE].m_fullLimit);
                if (needed > available) {
                    buffer.append(warning("The needed cache size (total space on DATA mounts * Minimal cache size percent) is: " + needed + " Kbytes and this is more than the cache size available (total space on Cache mounts * cache fullLimit percent): " + available + " Kbytes"));
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Per-repository state: the loaded repository.cfg, its parsed limits and the mounts found;
     * limits start at the class defaults until validateOne parses them.
     */
    class RepoData {
        public IMProperties m_cfgProps;
        public ArrayList<MountData> m_mountData;
        public boolean m_isClearable;
        public float m_remindLimit;
        public float m_warn1Limit;
        public float m_warn2Limit;
        public float m_warn3Limit;
        public float m_switchLimit;
        public float m_fullLimit;
        public float m_cleanLimit;
        public float m_moveLimit;

        RepoData() {
            this.m_cfgProps = new IMProperties();
            this.m_mountData = new ArrayList<>();
            this.m_isClearable = false;
            this.m_remindLimit = REMIND_DEFAULT;
            this.m_warn1Limit = WARN1_DEFAULT;
            this.m_warn2Limit = WARN2_DEFAULT;
            this.m_warn3Limit = WARN3_DEFAULT;
            this.m_switchLimit = SWITCH_DEFAULT;
            this.m_fullLimit = FULL_DEFAULT;
            this.m_cleanLimit = CLEAN_DEFAULT;
            this.m_moveLimit = MOVE_DEFAULT;
        }
    }

    /**
     * Per-mount state built by getMountData: the HTML section it wrote, paths, device, used
     * percent and limits. Limits are set only from repositorypart.cfg or the repository fallbacks.
     */
    class MountData {
        public StringBuffer m_message;
        public String m_mountPath;
        public String m_mountAbs;
        public boolean m_isDedicated;
        public IMProperties m_cfgProps;
        public boolean m_exists;
        public long m_useperc;
        public String m_disk;
        public float m_switchLimit;
        public float m_fullLimit;
        public float m_moveLimit;
        public float m_cleanLimit;

        /**
         * Starts as existing and dedicated; getMountData clears these when its checks say
         * otherwise.
         */
        MountData() {
            this.m_message = new StringBuffer();
            this.m_isDedicated = true;
            this.m_cfgProps = new IMProperties();
            this.m_exists = true;
            this.m_useperc = 0L;
        }
    }
}
