/*
 * Builds CSV text and files and uploads zipped exports to the attachment file service. writeNext
 * turns one row of values into a CSV line in a caller-owned StringBuilder, quoting fields through
 * the private helpers. writeHead appends a fixed header line to a local file in GBK. downloadCsv
 * stores a stream under a per-tenant, per-account, per-day folder built by
 * getFileServiceUploadPath, plus a millisecond timestamp folder. getKjqjMapping supplies a lookup
 * from two-digit period codes to unpadded numbers.
 */
package kd.taxc.tcvvt.common.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;

public class ExportUtilNew {

    private static final Log LOG = LogFactory.getLog(ExportUtilNew.class);

    public final static String CSV = ".csv";

    private final static String CSV_PATH = "/exportcsv/";

    private static final char separator = ',';

    private static final char quotechar = '"';

    private static final String lineEnd = "\n";

    /**
     * 上传压缩后的csv文件，返回文件路径
     * @param fileName     文件名称
     * @param inputStream  数据流
     * @return
     */
    public static String downloadCsv(String fileName, InputStream inputStream) {
        // The returned path is whatever the attachment service reports; the stream is handed over
        // as is, and ".zip" is added to both the display name and the stored path. For example,
        // fileName "a" gives "tenant/account/yyyyMMdd/<millis>/exportcsv/a.zip".
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String fileServiceUploadPath = getFileServiceUploadPath();
        // Returns the path reported by the file service, not the path built here.
        return fileService.upload(new FileItem(
                String.format("%s%s", fileName, ".zip"), String
                .format("%s%s%s", fileServiceUploadPath + "/" + System.currentTimeMillis() + CSV_PATH, fileName,
                        ".zip"), inputStream));
    }

    /**
     * A field is quoted when applyQuotesToAll is set or it holds a quote, comma, \n or \r, and
     * inner quotes are doubled. For example, with applyQuotesToAll false, abc stays abc, x,y
     * becomes "x,y" and a"b becomes "a""b". Separators are appended before every field after the
     * first, so column counts hold even for skipped fields. A null row appends nothing, not even a
     * line end.
     */
    public static void writeNext(String[] nextLine, boolean applyQuotesToAll, StringBuilder appendable) {
        if (nextLine == null) {
            return;
        }
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                appendable.append(separator);
            }
            String nextElement = StringUtil.defaultString(nextLine[i]);
            if (nextElement == null) {
                continue;
            }
            Boolean stringContainsSpecialCharacters = stringContainsSpecialCharacters(nextElement);
            appendQuoteCharacterIfNeeded(applyQuotesToAll, appendable, stringContainsSpecialCharacters);
            if (stringContainsSpecialCharacters) {
                processLine(nextElement, appendable);
            } else {
                appendable.append(nextElement);
            }
            appendQuoteCharacterIfNeeded(applyQuotesToAll, appendable, stringContainsSpecialCharacters);
        }
        appendable.append(lineEnd);
    }

    private static void appendQuoteCharacterIfNeeded(boolean applyQuotesToAll, StringBuilder appendable,
                                                     Boolean stringContainsSpecialCharacters) {
        if (applyQuotesToAll || stringContainsSpecialCharacters) {
            appendable.append(quotechar);
        }
    }

    /**
     * Both \n and \r force quoting, so a field that spans lines still reads as one field.
     */
    private static boolean stringContainsSpecialCharacters(String line) {
        return line.indexOf(quotechar) != -1 || line.indexOf(separator) != -1 || line.contains(lineEnd) || line
                .contains("\r");
    }

    private static void processLine(String nextElement, StringBuilder appendable) {
        for (int j = 0; j < nextElement.length(); j++) {
            char nextChar = nextElement.charAt(j);
            processCharacter(appendable, nextChar);
        }
    }

    private static void processCharacter(StringBuilder appendable, char nextChar) {
        if (checkCharactersToEscape(nextChar)) {
            appendable.append(quotechar);
        }
        appendable.append(nextChar);
    }

    private static boolean checkCharactersToEscape(char nextChar) {
        return nextChar == quotechar;
    }

    /**
     * Opens the file in append mode, so each call adds another header line after any existing
     * content rather than replacing it. The header text is always the same column list. Any I/O or
     * encoding failure is rethrown as KDBizException.
     */
    public static void writeHead(String entityName, KjGroupCsvEnum kjGroupCsvEnum, String absolutePath) {
        String fields = "ND_DM,KJQJ,PZZ,PZH,FLH,PZ_RQ,FLZY,KM_DM,JFJE,DFJE,WBBZ,WBJFJE,WBDFJE,SHR,ZDR,JZR,CN,FJS"
                + lineEnd;
        try (BufferedWriter bufferedWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(absolutePath, true), "GBK"))) {
            bufferedWriter.write(fields);
            bufferedWriter.flush();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("writeHead error:", e.toString()));
        }
    }

    /**
     * Builds a new map on each call, so callers may change it. Keys "01"–"09" lose the leading
     * zero and "10"–"12" map to themselves; any other key, such as "1" or "13", is absent and get
     * returns null.
     */
    public static final Map<String, String> getKjqjMapping() {
        Map<String, String> map = new HashMap<>();
        map.put("01", "1");
        map.put("02", "2");
        map.put("03", "3");
        map.put("04", "4");
        map.put("05", "5");
        map.put("06", "6");
        map.put("07", "7");
        map.put("08", "8");
        map.put("09", "9");
        map.put("10", "10");
        map.put("11", "11");
        map.put("12", "12");
        return map;
    }

    /**
     * The date uses the JVM default calendar and time zone, with month and day zero-padded to two
     * digits: Calendar month index 2 becomes 3 and then "03". Tenant and account come from the
     * current request context.
     */
    public static String getFileServiceUploadPath() {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        int temp = cal.get(Calendar.MONTH) + 1;
        String month = temp >= 10 ? String.valueOf(temp) : "0" + temp;
        temp = cal.get(Calendar.DAY_OF_MONTH);
        String day = temp >= 10 ? String.valueOf(temp) : "0" + temp;
        String dateString = year + month + day;
        //多级目录
        return tenantId + "/" + accountId + "/" + dateString;
    }

}
