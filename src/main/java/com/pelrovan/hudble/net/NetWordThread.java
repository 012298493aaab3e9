/*
 * Runnable that passes its stored parameter map to a callback, letting CheckDevice queue its
 * network requests as lambdas on an executor.
 */
package com.pelrovan.hudble.net;

import java.util.Map;

class NetWordThread implements Runnable {

    private Map<String, String> map;

    private doOnNetWork mDoOnNetWork;

    NetWordThread(Map<String, String> map, doOnNetWork doOnNetWork) {
        this.mDoOnNetWork = doOnNetWork;
        this.map = map;
    }

    @Override
    public void run() {
        // The callback gets the same map object that was given to the constructor, so it can add
        // results to it.
        mDoOnNetWork.onNetToDo(map);
    }

    interface doOnNetWork {
        void onNetToDo(Map<String, String> map);
    }


}
