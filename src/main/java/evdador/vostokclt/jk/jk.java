/*
 * Holds one lazily created shared instance that carries a VostokMng and an EventReg, both built by
 * init from the given context and activity. The static vm and er read them from that instance, so
 * they return null until init has been called. A later call to init replaces both.
 */
package evdador.vostokclt.jk;

import evdador.vostokclt.jk.reg.EventReg;
import evdador.vostokclt.jk.vostok.VostokMng;

import android.app.Activity;
import android.content.Context;

public class jk {
    private static jk instance;
    private VostokMng vostokManager;
    private EventReg eventReg;
    private Context context;
    private Activity activity;

    public void init(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        vostokManager = new VostokMng(this.context, this.activity);
        eventReg = new EventReg(this.context);
    }

    public synchronized static jk getInstance()
    {
        if(instance == null) {
            instance = new jk();
        }
        return instance;
    }

    public static VostokMng vm()
    {
        return getInstance().vostokManager;
    }

    public static EventReg er()
    {
        return getInstance().eventReg;
    }

}
