package apps.bkgonline;

public class BarrierConstraint extends WidgetRun {

    public BarrierConstraint(ConstraintWidget widget) {
        super(widget);
    }

    @Override
    public void resolve(Dependency dependency) {
        BarrierWidget barrier = (BarrierWidget) this.constraintWidget;

        int baseline = -1;
        int minV = 0;
        for (DependencyNode node : this.startTarget.dependencies) {
            int value = node.value;
            if (baseline == -1 || value < baseline) {
                baseline = value;
            }
            if (minV < value) {
                minV = value;
            }
        }

        int type = barrier.getBarrierType();
        // left (0) and top (2) barriers take the smallest position, the others the largest
        if (type == 0 || type == 2) {
            baseline += barrier.getMargin();
        } else {
            baseline = minV + barrier.getMargin();
        }
        this.startTarget.resolve(baseline);
    }

    @Override
    public void apply() {
        if (this.constraintWidget instanceof BarrierWidget) {
            this.startTarget.resolved = true;
            BarrierWidget barrier = (BarrierWidget) this.constraintWidget;
            int type = barrier.getBarrierType();
            boolean allowsGoneWidget = barrier.allowsGoneWidgets();
            int i = 0;
            switch (type) {
                case 0: // left
                    this.startTarget.type = DependencyNode.Type.LEFT;
                    for (i = 0; i < barrier.widgetCount; i++) {
                        ConstraintWidget widget = barrier.widgets[i];
                        if (allowsGoneWidget || widget.getVisibility() != 8) {
                            DependencyNode target = widget.horizontalRun.startTarget;
                            target.dependents.add(this.startTarget);
                            this.startTarget.dependencies.add(target);
                        }
                    }
                    addDependency(this.constraintWidget.horizontalRun.startTarget);
                    addDependency(this.constraintWidget.horizontalRun.endTarget);
                    break;
                case 1: // right
                    this.startTarget.type = DependencyNode.Type.RIGHT;
                    for (i = 0; i < barrier.widgetCount; i++) {
                        ConstraintWidget widget = barrier.widgets[i];
                        if (allowsGoneWidget || widget.getVisibility() != 8) {
                            DependencyNode target = widget.horizontalRun.endTarget;
                            target.dependents.add(this.startTarget);
                            this.startTarget.dependencies.add(target);
                        }
                    }
                    addDependency(this.constraintWidget.horizontalRun.startTarget);
                    addDependency(this.constraintWidget.horizontalRun.endTarget);
                    break;
                case 2: // top
                    this.startTarget.type = DependencyNode.Type.TOP;
                    for (i = 0; i < barrier.widgetCount; i++) {
                        ConstraintWidget widget = barrier.widgets[i];
                        if (allowsGoneWidget || widget.getVisibility() != 8) {
                            DependencyNode target = widget.verticalRun.startTarget;
                            target.dependents.add(this.startTarget);
                            this.startTarget.dependencies.add(target);
                        }
                    }
                    addDependency(this.constraintWidget.verticalRun.startTarget);
                    addDependency(this.constraintWidget.verticalRun.endTarget);
                    break;
                case 3: // bottom
                    this.startTarget.type = DependencyNode.Type.BOTTOM;
                    for (i = 0; i < barrier.widgetCount; i++) {
                        ConstraintWidget widget = barrier.widgets[i];
                        if (allowsGoneWidget || widget.getVisibility() != 8) {
                            DependencyNode target = widget.verticalRun.endTarget;
                            target.dependents.add(this.startTarget);
                            this.startTarget.dependencies.add(target);
                        }
                    }
                    addDependency(this.constraintWidget.verticalRun.startTarget);
                    addDependency(this.constraintWidget.verticalRun.endTarget);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void update() {
        // we have nothing to update, unless... we're a barrier!
        if (this.constraintWidget instanceof BarrierWidget) {
            BarrierWidget barrier = (BarrierWidget) this.constraintWidget;
            int type = barrier.getBarrierType();
            // left (0) and right (1) barriers are horizontal
            if (type == 0 || type == 1) {
                this.constraintWidget.setX(this.startTarget.value);
            } else {
                this.constraintWidget.setY(this.startTarget.value);
            }
        }
    }

    @Override
    public void clear() {
        this.runGroup = null;
        this.startTarget.invalidate();
    }

    public final void addDependency(DependencyNode node) {
        this.startTarget.dependents.add(node);
        node.dependencies.add(this.startTarget);
    }

    @Override
    public boolean isDependent() {
        return false;
    }
}
