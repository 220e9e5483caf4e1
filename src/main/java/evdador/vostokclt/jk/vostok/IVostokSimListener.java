/*
 * Receives VostokSim events: one raw text line at a time, then the end of playback.
 */
package evdador.vostokclt.jk.vostok;

public interface IVostokSimListener {

    void onResultRawData(String rawData);

    void onResultEndSim();

}
