// Stand-in for the Pangle SDK's init settings (not served by any registry here); see PAGSdk.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public final String appId;
    public final boolean supportMultiProcess;
    public final int childDirected;

    private PAGConfig(Builder builder) {
        appId = builder.appId;
        supportMultiProcess = builder.supportMultiProcess;
        childDirected = builder.childDirected;
    }

    public static class Builder {
        private String appId;
        private boolean supportMultiProcess;
        private int childDirected;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            supportMultiProcess = support;
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
