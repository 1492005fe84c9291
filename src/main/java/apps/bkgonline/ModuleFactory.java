package apps.bkgonline;

public final class ModuleFactory implements Provider {
    public final LazyProvider clock;
    public final LazyProvider repository;
    public final LazyProvider dispatcher;

    /**
     * Builds a new RepositoryModule on each call; the clock comes from ClockSource.
     */
    @Override
    public final Object get() {
        ClockSource clockSource = (ClockSource) this.clock.get();
        Repository repository = (Repository) this.repository.get();
        TaskExecutor executor = TaskExecutors.provide();
        // Fails fast if no executor is provided.
        NullChecks.requireNonNull(executor);
        return new RepositoryModule(clockSource.getClock(), repository, executor);
    }

    public ModuleFactory(LazyProvider lazyProvider, LazyProvider lazyProvider2, LazyProvider lazyProvider3) {
        this.clock = lazyProvider;
        this.repository = lazyProvider2;
        this.dispatcher = lazyProvider3;
    }
}
