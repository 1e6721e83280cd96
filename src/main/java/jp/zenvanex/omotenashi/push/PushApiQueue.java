/*
 * Holds server calls until an Omotenashi instance is handed over; dequeAll runs them with it, and
 * from then on a call appended runs at once.
 */
package jp.zenvanex.omotenashi.push;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.core.Omotenashi;

class PushApiQueue {
    interface Call {
        void run(Omotenashi omotenashi);
    }

    private final List<Call> calls = new ArrayList<>();
    private Omotenashi omotenashi;

    void append(Call call) {
        Omotenashi current;
        synchronized (this) {
            current = omotenashi;
            if (current == null) {
                calls.add(call);
                return;
            }
        }
        call.run(current);
    }

    void dequeAll(Omotenashi omotenashi) {
        List<Call> pending;
        synchronized (this) {
            this.omotenashi = omotenashi;
            pending = new ArrayList<>(calls);
            calls.clear();
        }
        for (Call call : pending) {
            call.run(omotenashi);
        }
    }
}
