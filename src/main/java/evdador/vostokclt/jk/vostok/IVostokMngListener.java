/*
 * Receives VostokMng events: parsed frames, per-second levels, link changes, and the start and end
 * of a simulation.
 */
package evdador.vostokclt.jk.vostok;

public interface IVostokMngListener {

    void onResultData(VostokData data);

    void onResultLevels(int fps, int wiFiLevel, int linkLevel);

    void onResultLink(boolean isLink);

    void onResultBeginSim();

    void onResultEndSim();

}
