package apps.bkgonline;

public class DimensionRule extends DependencyNode {
    public int margin;

    public DimensionRule(WidgetRun widgetRun) {
        super(widgetRun);
        this.type = widgetRun instanceof HorizontalRun ? Type.HORIZONTAL_DIMENSION : Type.VERTICAL_DIMENSION;
    }

    @Override
    public void resolve(int i) {
        // Resolves only once; later calls are ignored, so dependents are updated at most once.
        if (!this.resolved) {
            this.resolved = true;
            this.value = i;
            for (Dependency dependency : this.dependencies) {
                dependency.update(dependency);
            }
        }
    }
}
