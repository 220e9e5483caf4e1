/*
 * Keeps a window of the last n floats and returns their plain mean. Each new value pushes older
 * ones one slot along and drops the oldest. firstSetBuf fills every slot so early averages are not
 * pulled toward zero.
 */
package evdador.vostokclt.jk.vostok;

public class BufAverage {
    private float[] buf;

    public BufAverage(int n) {
        buf = new float[n];
    }

    public void firstSetBuf(float _val){
        for (int i = 0; i < buf.length; i++) {
            buf[i] = _val;
        }
    }

    public void setValue(float _val){
        setValueAverageBuf(_val);
    }

    public float getValue(){
        return getValueAverageBuf();
    }

    private void setValueAverageBuf(float _val){

        for (int i = this.buf.length - 1; i > 0; i--) {
            buf[i] = buf[i - 1];
        }
        buf[0] = _val;
    }

    private float getValueAverageBuf(){
        float _res = 0;

        for (int i = 0; i < buf.length; i++) {
            _res += buf[i];
        }

        return _res / buf.length;
    }
}
