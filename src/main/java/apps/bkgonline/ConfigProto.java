package apps.bkgonline;

public final class ConfigProto extends t16 implements e36 {
    private static final ConfigProto DEFAULT_INSTANCE;
    private int zze;
    private k06 zzf = k06.a;
    private k06 zzg = k06.a;
    private k06 zzh = k06.a;

    static {
        ConfigProto defaultInstance = new ConfigProto();
        DEFAULT_INSTANCE = defaultInstance;
        t16.C(ConfigProto.class, defaultInstance);
    }

    @Override
    public final Object F(int method, Object arg0, Object arg1) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return t16.A(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new ConfigProto();
            case 4:
                return new ConfigProtoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static ConfigProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
