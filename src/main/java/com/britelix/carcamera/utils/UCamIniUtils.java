/*
 * Keeps an INI-style configuration in memory as an insertion-ordered map of named sections, each
 * holding an insertion-ordered key-to-value map. Either constructor parses its source once into
 * that map. After that, set, get and remove work only on memory, and nothing reaches storage until
 * save rewrites every section and key in first-insertion order. Values parsed from text are
 * Strings, while set accepts any Object and save writes it with toString().
 */
package com.britelix.carcamera.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ini文件操作基本类
 *
 * 节点：[Section]
 * 键值对：key=value
 *
 */
public class UCamIniUtils {

    /**
     * Target of save(). Only the path constructor sets it, so it stays null when the object was
     * built from a stream.
     */
    private String mFilePath;
    /**
     * When non-blank, this is written in place of the line break after each header and each
     * key=value line. When null or blank, each entry gets its own line.
     */
    private String mSeparator = null;
    private String mCharSet = "UTF-8";
    /**
     * Maps section name to Section. Putting an existing name again keeps its original position, so
     * save order is the order in which names first appeared.
     */
    private LinkedHashMap<String, Section> mSections = new LinkedHashMap<String, Section>();

    public UCamIniUtils(InputStream is) {
        try {
            // Decodes with the field default, UTF-8, because setCharSet can only be called after
            // construction.
            loadConfig(new BufferedReader(new InputStreamReader(is, mCharSet)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public UCamIniUtils(String filePath) {
        mFilePath = filePath;
        File file = new File(filePath);
        // A missing file leaves the map empty, and a later save() creates the file from whatever
        // was set.
        if (file.exists()) {
            try {
                loadConfig(new BufferedReader(new FileReader(file)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Affects only later calls to save(OutputStream). The path-based save writes through
     * FileWriter and does not use this value.
     */
    public void setCharSet(String charset) {
        mCharSet = charset;
    }

    /**
     * 设值操作
     */
    public void set(String section, String key, Object value) {
        // Creates the section on first use. An existing section keeps its other keys, and a
        // repeated key is overwritten in place.
        Section sec = mSections.get(section);
        if (sec == null) {
            sec = new Section();
        }
        sec.setName(section);
        sec.set(key, value);
        mSections.put(section, sec);
    }

    /**
     * 取得section下的键值
     */
    public Section get(String section) {
        return mSections.get(section);
    }

    /**
     * 取得原始数据
     */
    public Object get(String section, String key, Object defaultValue) {
        Object value;
        Section sec = mSections.get(section);
        if (sec != null) {
            value = sec.get(key);
            // A value whose text trims to empty counts as absent, so a stored " " returns
            // defaultValue, just as a missing key or section does.
            if (value == null || value.toString().trim().equals("")) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * 移除Section
     */
    public void remove(String section) {
        mSections.remove(section);
    }

    /**
     * 移除Value
     */
    public void remove(String section, String key) {
        Section sec = mSections.get(section);
        if (sec != null) {
            // Removes through the live map returned by getValues. A missing section or key does
            // nothing, and a section left empty still saves as a bare header.
            sec.getValues().remove(key);
        }
    }

    /**
     * 保存文件
     */
    public void save(OutputStream os) {
        try {
            saveConfig(new BufferedWriter(new OutputStreamWriter(os, mCharSet)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void save() {
        // Needs the path constructor: with a null path, new File throws NullPointerException
        // before anything is written.
        File file = new File(mFilePath);
        try {
            saveConfig(new BufferedWriter(new FileWriter(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadConfig(BufferedReader br) {
        Section section = null;
        String line;
        String pattern = "^\\[.*\\]$";
        Pattern r = Pattern.compile(pattern);
        // Closes the reader on exit. An IOException during reading is printed, and the sections
        // parsed so far are kept.
        try (br) {
            while ((line = br.readLine()) != null) {
                Matcher m = r.matcher(line);
                // Only a line that starts with [ and ends with ] is a header, so "[gps]" opens
                // section "gps". A repeated header replaces the earlier Section and its keys.
                if (m.matches()) {
                    line = line.trim();
                    section = new Section();
                    section.setName(line.substring(1, line.length() - 1));
                    mSections.put(section.getName(), section);
                } else {
                    // A line must split into exactly two parts. "a=b=c" and "a=" are dropped ("a="
                    // because split discards the trailing empty part), "=b" keeps an empty key,
                    // nothing is trimmed, and lines before the first header are ignored.
                    String[] resualt = line.split("=");
                    if (resualt != null && resualt.length == 2 && section != null) {
                        section.set(resualt[0], resualt[1]);
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveConfig(BufferedWriter out) {
        try (out) {
            boolean separatorFlag = out != null && mSeparator != null && !mSeparator.trim().equals("");
            for (Section sec : mSections.values()) {
                out.write("[" + sec.getName() + "]");
                if (separatorFlag) {
                    out.write(mSeparator);
                } else {
                    out.newLine();
                }
                for (Map.Entry<String, Object> keyAndValue : sec.getValues().entrySet()) {
                    // Entries with a null key or value are left out, so set(section, key, null)
                    // never reaches the output.
                    if (keyAndValue.getKey() == null || keyAndValue.getValue() == null) {
                        continue;
                    }
                    out.write(keyAndValue.getKey());
                    out.write("=");
                    out.write(keyAndValue.getValue().toString());
                    if (separatorFlag) {
                        out.write(mSeparator);
                    } else {
                        out.newLine();
                    }
                }
            }
            // The writer is closed on leaving, which also closes the stream that was passed to
            // save(OutputStream).
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing UCamIniUtils. set and
     * loadConfig keep its name equal to its map key.
     */
    public class Section {
        private String name;
        private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

        public Section() {
            super();
        }

        /**
         * 取得节点名称
         */
        public String getName() {
            return name;
        }

        /**
         * 设定节点名称
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 设定值
         */
        public void set(String key, Object value) {
            values.put(key, value);
        }

        /**
         * 取得值
         */
        public Object get(String key) {
            return values.get(key);
        }

        /**
         * 取得节点全部数据
         */
        public LinkedHashMap<String, Object> getValues() {
            // Returns the live map, not a copy, so changes made by callers alter what save writes.
            return values;
        }
    }
}
