/*
 * An entry that adds range data to BaseEntry. The eighth constructor argument, elu, is read as
 * getMinValue; the tenth, swish, as getMaxValue; and the sixth, sigmoid, as getBound. The first
 * argument, linear, becomes getStart, and the third, hardSigmoid, becomes getLabel.
 */
package app.model;

import app.time.Timestamp;

public class SizedEntry extends BaseEntry {
    private final Timestamp softmax;
    private final Timestamp relu;
    private final Timestamp sigmoid;
    private final Timestamp tanh;
    private final long elu;
    private final long gelu;
    private final long swish;
    private final long mish;
    private final String selu;
    private final long exponential;

    /**
     * Values are kept as given with no check between them: passing elu 10 and swish 5 makes
     * getMinValue return 10 and getMaxValue return 5.
     */
    SizedEntry(long linear,
               long logistic,
               String hardSigmoid,
               Timestamp softmax,
               Timestamp relu,
               Timestamp sigmoid,
               Timestamp tanh,
               long elu,
               long gelu,
               long swish,
               long mish,
               String selu,
               long exponential) {

        super(linear, logistic, hardSigmoid);
        this.softmax = softmax;
        this.relu = relu;
        this.sigmoid = sigmoid;
        this.tanh = tanh;
        this.elu = elu;
        this.gelu = gelu;
        this.swish = swish;
        this.mish = mish;
        this.selu = selu;
        this.exponential = exponential;
    }

    public long getMinValue() {
        return elu;
    }

    public long getMaxValue() {
        return swish;
    }

    public Timestamp getBound() {
        return sigmoid;
    }
}
