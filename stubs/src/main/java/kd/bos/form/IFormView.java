/* Stand-in for the platform's kd.bos.form.IFormView: the view a form plug-in talks to. */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);
}
