/*
 * Shows standardized tips on a form view. These include short notifications for no selection, a
 * selection count, a missing permission and full success, plus a modal form that reports batch
 * results with success and failure counts. Instances wrap an IFormView set through the static view
 * factory or setView, and it must be set before any instance method runs because each one calls
 * it. The list- and count-based batchOptionMsg overloads show a success notification when nothing
 * failed; otherwise they build a title and an HTML body and open the wf_batchstandardtips form
 * through buildTipsParam. Static helpers return the same localized texts as strings without
 * touching a view.
 */
package kd.bos.bec.engine.utils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * =======================================
 * 提供相应的提示信息封装，
 * 保证提示UI、相关提示文案统一。
 * =======================================
 *
 */
public class StandardTips {

    /**
     * Target of every notification and form; null until view(...) or setView assigns it.
     */
    private IFormView view;

    public static StandardTips view(IFormView view) {
        StandardTips standardTips = new StandardTips();
        standardTips.view = view;
        return standardTips;
    }

    public void setView(IFormView view) {
        this.view = view;
    }


    /**
     * –––––––––––––––––– 单行提示 Start ––––––––––––––––––
     */

    public void notSelectRow() {
        view.showTipNotification(notSelectRowTips());
    }

    /**
     * A count of 0 shows the no-selection tip; any other count, 1 included, shows the
     * StandardTips_1 text with the count substituted.
     */
    public void selectMultiRow(int count) {
        if (count == 0) {
            notSelectRow();
            return;
        }
        view.showTipNotification(selectMultiRowTips(count));
    }

    /**
     * Formats the StandardTips_7 template with entityName as the first and permName as the second
     * argument and shows it as an error notification; noPermTips returns the same text.
     */
    public void noPerm(String entityName, String permName) {
        String tips = ResManager.loadKDString("\u65e0\u201c%1$s\u201d\u7684\u201c%2$s\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "StandardTips_7", "bos-wf-engine", new Object[0]);
        String format = String.format(tips, entityName, permName);
        view.showErrorNotification(format);
    }

    public void batchOptionMsg(final String handleName, final List<?> successList, final List<?> failList) {
        batchOptionMsg(handleName, successList, failList, null);
    }

    /**
     * Shows the StandardTips_8 template with handleName substituted as a success notification; the
     * list and count variants of batchOptionMsg end here when nothing failed.
     */
    public void batchAllSuccess(final String handleName) {
        String tips = ResManager.loadKDString("%s\u6210\u529f\u3002", "StandardTips_8", "bos-wf-engine", new Object[0]);
        String format = String.format(tips, handleName);
        view.showSuccessNotification(format);
    }

    /**
     * –––––––––––––––––– 复合提示（弹窗） Start ––––––––––––––––––
     */

    public void batchOptionMsg(final String handleName, final List<?> successList, final List<?> failList, final FormShowParameter hyperLink) {
        // A null or empty failList counts as full success, so successList is not examined and no
        // modal form opens.
        if (failList == null || failList.isEmpty()) {
            batchAllSuccess(handleName);
            return;

        }

        String titleTemplate = ResManager.loadKDString("\u5171%1$s\u6761\u6570\u636e\uff0c%2$s\u6210\u529f%3$s\u6761\uff0c\u5931\u8d25%4$s\u6761", "StandardTips_2", "bos-wf-engine", new Object[0]);
        // A null successList counts as zero successes, e.g. null successes and 2 failures give a
        // title with total 2, success 0 and fail 2.
        List<?> successTmp = Optional.ofNullable(successList).orElseGet(() -> new ArrayList<>(0));
        // The title template takes the total, the operation name, the success count and the
        // failure count in positions 1 to 4; 3 successes and 2 failures give 5, handleName, 3, 2.
        String title = String.format(titleTemplate, successTmp.size() + failList.size(), handleName, successTmp.size(), failList.size());


        String successTitleTemplate = ResManager.loadKDString("\u6210\u529f%s\u6761\uff1a</br>", "StandardTips_3", "bos-wf-engine", new Object[0]);
        String successTitle = String.format(successTitleTemplate, successTmp.size());

        String failTitleTemplate = ResManager.loadKDString("\u5931\u8d25%s\u6761\uff1a</br>", "StandardTips_4", "bos-wf-engine", new Object[0]);
        String failTitle = String.format(failTitleTemplate, failList.size());
        // Elements are rendered by their toString and separated by </br>; Guava's Joiner throws
        // NullPointerException on a null element. The trailing </br> ends the success block before
        // the failure heading. With no successes, the success heading still appears with count 0,
        // followed by a lone break.
        String successTips = Joiner.on("</br>").join(successTmp) + "</br>";
        String failTips = Joiner.on("</br>").join(failList);

        // The headings and list items are concatenated into the div as is.
        String body = "<div style=\"width: 100%; height: initial;\">\n"
                + successTitle
                + successTips
                + failTitle
                + failTips
                + "</div>";
        FormShowParameter parameter = buildTipsParam(title, body, hyperLink);
        view.showForm(parameter);
    }


    public void batchOptionMsg(final String handleName, int successCount, int failCount, String content, final FormShowParameter hyperLink) {

        // Only failCount decides between the notification and the form; content is ignored when
        // failCount is 0, and successCount only feeds the title.
        if (failCount == 0) {
            batchAllSuccess(handleName);
            return;

        }

        String titleTemplate = ResManager.loadKDString("\u5171%1$s\u6761\u6570\u636e\uff0c%2$s\u6210\u529f%3$s\u6761\uff0c\u5931\u8d25%4$s\u6761", "StandardTips_2", "bos-wf-engine", new Object[0]);
        String title = String.format(titleTemplate, successCount + failCount, handleName, successCount, failCount);

        // content goes into the div unchanged, so the caller supplies the markup, for example the
        // string returned by batchOptionMsgContent.
        String body = "<div style=\"width: 100%; height: initial;\">\n"
                + content
                + "</div>";
        FormShowParameter parameter = buildTipsParam(title, body, hyperLink);
        view.showForm(parameter);
    }

    public void batchOptionMsg(final String handleName, int successCount, int failCount, String content) {
        batchOptionMsg(handleName, successCount, failCount, content, null);
    }


    /**
     * Opens the tips form with a caller-made title and body, with no counts and no success
     * shortcut.
     */
    public void batchOptionMsg(final String title, final String body) {

        FormShowParameter parameter = buildTipsParam(title, body, null);
        view.showForm(parameter);
    }

    public void batchOptionMsg(final String msg) {

        // The message becomes the form title, and the body parameter is null.
        FormShowParameter parameter = buildTipsParam(msg, null, null);
        view.showForm(parameter);
    }


    /**
     * Builds a modal show parameter for the wf_batchstandardtips form that carries title and body
     * as custom parameters. A non-null hyperLink is serialized with FormShowParameter.toJsonString
     * under parameterConfig; a null one leaves that parameter unset.
     */
    public FormShowParameter buildTipsParam(final String title, final String body, final FormShowParameter hyperLink) {
        FormShowParameter param = new FormShowParameter();

        param.setFormId("wf_batchstandardtips");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("title", title);
        param.setCustomParam("body", body);
        if (hyperLink != null) {
            param.setCustomParam("parameterConfig", FormShowParameter.toJsonString(hyperLink));
        }
        return param;
    }


    // ======================= 抽一些静态方法，方便使用，但是可读性稍差。=============

    public static String notSelectRowTips() {
        return ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "StandardTips_0", "bos-wf-engine", new Object[0]);
    }

    public static String selectMultiRowTips(final int count) {
        // Repeats the zero check of selectMultiRow, so the static form also returns the
        // no-selection text for 0.
        if (count == 0) {
            return notSelectRowTips();
        }
        String tips = ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\uff0c\u60a8\u5f53\u524d\u9009\u62e9\u4e86[%s]\u884c\u3002", "StandardTips_1", "bos-wf-engine", new Object[0]);
        return String.format(tips, count);
    }

    public static String noPermTips(final String entityName, final String handleName) {
        String tips = ResManager.loadKDString("\u65e0\u201c%1$s\u201d\u7684\u201c%2$s\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "StandardTips_7", "bos-wf-engine", new Object[0]);
        return String.format(tips, entityName, handleName);
    }

    /**
     * Uses the same StandardTips_2 title as the list and count overloads of batchOptionMsg, e.g. 4
     * successes and 1 failure give the arguments 5, handleName, 4, 1.
     */
    public static String batchOptionMsgTips(final String handleName, int successCount, int failCount) {
        String titleTemplate = ResManager.loadKDString("\u5171%1$s\u6761\u6570\u636e\uff0c%2$s\u6210\u529f%3$s\u6761\uff0c\u5931\u8d25%4$s\u6761", "StandardTips_2", "bos-wf-engine", new Object[0]);
        return String.format(titleTemplate, successCount + failCount, handleName, successCount, failCount);
    }

    /**
     * The parameter order is failList then successList, the reverse of batchOptionMsg, yet the
     * body still lists successes first. Unlike the list overload of batchOptionMsg, a null or
     * empty list drops its heading entirely, so two empty lists yield only the wrapping div.
     */
    public static String batchOptionMsgContent(final List<?> failList, final List<?> successList) {
        String successBody = "";
        if (successList != null && !successList.isEmpty()) {

            String successTitleTemplate = ResManager.loadKDString("\u6210\u529f%s\u6761\uff1a</br>", "StandardTips_3", "bos-wf-engine", new Object[0]);
            String successTitle = String.format(successTitleTemplate, successList.size());
            String successTips = Joiner.on("</br>").join(successList) + "</br>";
            successBody = successTitle + successTips;

        }


        String failBody = "";

        if (failList != null && !failList.isEmpty()) {

            String failTitleTemplate = ResManager.loadKDString("\u5931\u8d25%s\u6761\uff1a</br>", "StandardTips_4", "bos-wf-engine", new Object[0]);
            String failTitle = String.format(failTitleTemplate, failList.size());
            String failTips = Joiner.on("</br>").join(failList);
            failBody = failTitle + failTips;
        }


        String body = "<div style=\"width: 100%; height: initial;\">\n"
                + successBody
                + failBody
                + "</div>";
        return body;
    }


}
