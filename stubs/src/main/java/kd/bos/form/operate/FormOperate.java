package kd.bos.form.operate;

/** Stand-in of the Cosmic platform: an operation run from a form. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
