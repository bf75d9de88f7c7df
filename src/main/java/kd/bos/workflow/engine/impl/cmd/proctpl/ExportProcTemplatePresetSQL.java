/*
 * Packs process templates into a zip for preset deployment. The zip holds a preinsdata folder
 * entry, one KSQL file per template, and an <app>.xml that lists every script in the order the
 * templates were given. Each KSQL file deletes and re-inserts one wf_deploysql header row plus
 * detail rows. Those detail rows carry the template's exported file as Base64 text, cut into
 * 2000-character pieces. IDs generated for those rows are collected and, in the finally block, any
 * wf_deploysql records with those IDs are deleted.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 导出预置的KSQL文件，用于部署系统流程模板
 *
 */
public class ExportProcTemplatePresetSQL implements Command<File> {

    private String app;
    private String zipFilePath;
    private List<Long> templateIds;
    private String preinsdataPath;
    /**
     * Header IDs generated during this export, used by clearData once the zip is done or has
     * failed.
     */
    private List<Long> deploySqlIds = new ArrayList<>();
    private Log log = LogFactory.getLog(this.getClass());
    private ORM orm = ORM.create();

    public ExportProcTemplatePresetSQL(String app, String zipFilePath, List<Long> templateIds) {
        this.app = app;
        this.zipFilePath = zipFilePath;
        this.templateIds = templateIds;
        // Folder prefix inside the zip, built with the platform file separator, under which every
        // SQL file entry is written.
        this.preinsdataPath = String.format("preinsdata%s", File.separator);
    }

    @Override
    public File execute(CommandContext commandContext) {
        File zipFile = new File(this.zipFilePath);
        // Closing the stream at the end of the try block finishes the zip. Entries must be written
        // one after another, each closed before the next is opened.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            ZipEntry dataFolder = new ZipEntry(this.preinsdataPath);
            out.putNextEntry(dataFolder);
            out.closeEntry();
            StringBuilder sqlScripts = new StringBuilder();
            // The XML lists each script as preinsdata/<fileName>, so its entries must match the
            // names that exportPresetSQL writes.
            for (Long templateId : this.templateIds) {
                String fileName = exportPresetSQL(commandContext, out, templateId);
                sqlScripts.append(String
                        .format("\t<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"wf\" Plugin=\"cloud:bos,app:wf,class:presetProcTemplateService\">preinsdata/%s</SqlScript>",
                                fileName)).append("\n");
            }
            String xmlFileContent = getWfXmlFileContent(sqlScripts);
            writeStringToZipEntry(out, String.format("%s.xml", this.app), xmlFileContent);
        } catch (Exception e) {
            this.log.error(WfUtils.getExceptionStacktrace(e));
            // A failure is thrown, so a partially written zip is never handed back as an export.
            throw new WFEngineException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so the generated IDs are cleared either way.
            clearData();
        }
        return zipFile;
    }

    private void clearData() {
        if (!this.deploySqlIds.isEmpty()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("wf_deploysql");
            DeleteServiceHelper.delete(type, this.deploySqlIds.toArray());
        }
    }

    private String getWfXmlFileContent(StringBuilder sqlScripts) {
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        content.append("<DataModel dympath=\"metadata\" xmlpath=\"preinsdata/xml\">").append("\n");
        content.append(sqlScripts);
        content.append("</DataModel>");
        return content.toString();
    }

    private String exportPresetSQL(CommandContext commandContext, ZipOutputStream out, Long templateId)
            throws IOException {
        DeployFile deployFile = new GetProcTemplateExportFileCmd(templateId).execute(commandContext);
        String content = SerializationUtils.serializeToBase64(deployFile.getFileContent());
        String templateFileName = deployFile.getFileName();
        String version = getSQLFileVersion();
        String fileName = templateFileName.replace(".proctpl", "");
        // A template file "abc.proctpl" for app "myapp" becomes "kd_<version>_myapp_abc.sql",
        // where version comes from getSQLFileVersion.
        String sqlFileName = String.format("kd_%s_%s_%s.sql", version, this.app, fileName);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("wf_deploysql");
        EntityType entryEntityType = entityType.getAllEntities().get("entryentity");
        // One header ID per template. It is reused in both DELETEs, the header INSERT and every
        // detail row, which makes re-running the script replace rather than duplicate.
        long id = this.orm.genLongId(entityType);
        this.deploySqlIds.add(id);
        String newline = "\n";
        StringBuilder presetSQL = new StringBuilder();
        presetSQL.append(String.format("DELETE FROM T_WF_DEPLOYSQL WHERE FID = %s;", id)).append(newline);
        presetSQL.append(String.format("DELETE FROM T_WF_DEPLOYSQLDETAIL WHERE FID = %s;", id)).append(newline);
        presetSQL.append(String
                .format("INSERT INTO T_WF_DEPLOYSQL(FID, FFILENAME, FFILECONTENT, FTYPE) VALUES(%s, '%s', '', 'proctpl');",
                        id, sqlFileName)).append(newline);

        // Splits the content into full 2000-character chunks plus a tail. With 4500 characters,
        // count is 2 and remainder is 500, giving seq 0 = [0,2000), seq 1 = [2000,4000) and seq 2
        // = [4000,4500). Under 2000 characters, count is 0 and nextSubStringSize stays 0, so one
        // row of seq 0 holds everything.
        int i = 0;
        // 每次块操作容量
        int batchSize = 2000;
        // 文件原始内容大小
        int size = content.length();
        // 可划分的次数
        int count = size / batchSize;
        // 剩余量
        int remainder = size % batchSize;
        int nextSubStringSize = 0;
        String insertSQLContentTpl = "INSERT INTO T_WF_DEPLOYSQLDETAIL(FID, FENTRYID, FSEQ, FCONTENT) VALUES(%s, %s, %s, '%s');";
        // Detail IDs for the full chunks are fetched in one call, and the tail chunk gets its own
        // ID below.
        long[] ids = this.orm.genLongIds(entryEntityType, count);
        for (; i < count; i++) {
            long entryId = ids[i];
            nextSubStringSize = (i + 1) * batchSize;
            String batch = content.substring(i * batchSize, nextSubStringSize);
            presetSQL.append(String.format(insertSQLContentTpl, id, entryId, i, batch)).append(newline);
        }
        // No tail row is written when the size is an exact multiple of 2000.
        if (remainder > 0) {
            long entryId = this.orm.genLongId(entryEntityType);
            String lastBatch = content.substring(nextSubStringSize, size);
            presetSQL.append(String.format(insertSQLContentTpl, id, entryId, i, lastBatch)).append(newline);
        }
        writeStringToZipEntry(out, String.format("%s%s", this.preinsdataPath, sqlFileName), presetSQL.toString());
        return sqlFileName;
    }

    /**
     * 将字符串内容写入Zip文件中的文件流
     *
     * @param out          Zip文件的输出流
     * @param zipEntryPath Zip文件中的文件路径（带文件名称）
     * @param content      要写入的内容
     * @throws IOException 异常
     */
    private void writeStringToZipEntry(ZipOutputStream out, String zipEntryPath, String content) throws IOException {
        // The text is encoded with the platform's default charset and copied into the entry in
        // 1024-byte reads.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes())) {
            ZipEntry xmlFile = new ZipEntry(zipEntryPath);
            out.putNextEntry(xmlFile);
            int len = 0;
            byte[] buf = new byte[1024];
            while ((len = ins.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.closeEntry();
        }
    }

    /**
     * Counts whole weeks since a fixed base moment, rounding any partial week up, and adds them to
     * a base number. For example, exactly 14 days gives 2 weeks and 14 days plus one millisecond
     * gives 3, so the result is "1.5.175" or "1.5.176".
     */
    public String getSQLFileVersion() {
        // 基准版本号，之后每过一周加一
        int version = 173;
        Calendar base = Calendar.getInstance();
        base.set(Calendar.YEAR, 2022);
        base.set(Calendar.MONTH, 10);
        base.set(Calendar.DATE, 27);
        base.set(Calendar.HOUR_OF_DAY, 23);
        base.set(Calendar.MINUTE, 59);
        base.set(Calendar.SECOND, 59);
        Calendar current = Calendar.getInstance();
        long weekTimeInMillis = (7 * 24 * 60 * 60 * 1000L);
        long interval = current.getTimeInMillis() - base.getTimeInMillis();
        long weeks = interval / weekTimeInMillis;
        if ((interval % weekTimeInMillis) != 0) {
            weeks += 1;
        }
        return String.format("1.5.%s", version + weeks);
    }

}
