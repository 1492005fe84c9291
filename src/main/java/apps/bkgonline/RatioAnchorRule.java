package apps.bkgonline;

public class RatioAnchorRule extends WidgetRun {

    public RatioAnchorRule(LayoutWidget widget) {

        super(widget);
        widget.horizontalRun.clear();
        widget.verticalRun.clear();
        this.offset = ((GuideWidget) widget).getOrientation();

    }

    @Override
    public void applyDimensions(LayoutDependency dimension) {
        if (!this.startTarget.resolved) {
            return;
        }

        if (this.startTarget.locked) {
            return;
        }

        LayoutNode hGuide = this.startTarget.targets.get(0);
        GuideWidget guide = (GuideWidget) this.constraintWidget;
        int left = (int) (hGuide.value * guide.getPercent() + 0.5f);
        this.startTarget.resolve(left);
    }

    @Override
    public void apply() {
        GuideWidget guide = (GuideWidget) this.constraintWidget;
        int relativeBegin = guide.getRelativeBegin();
        int relativeEnd = guide.getRelativeEnd();
        guide.getPercent();
        if (guide.getOrientation() == 1) {
            if (relativeBegin != -1) {
                this.startTarget.targets.add(this.constraintWidget.parent.horizontalRun.startTarget);
                this.constraintWidget.parent.horizontalRun.startTarget.dependencies.add(this.startTarget);
                this.startTarget.margin = relativeBegin;
            } else if (relativeEnd != -1) {
                this.startTarget.targets.add(this.constraintWidget.parent.horizontalRun.endTarget);
                this.constraintWidget.parent.horizontalRun.endTarget.dependencies.add(this.startTarget);
                this.startTarget.margin = -relativeEnd;
            } else {
                this.startTarget.delegated = true;
                this.startTarget.targets.add(this.constraintWidget.parent.horizontalRun.endTarget);
                this.constraintWidget.parent.horizontalRun.endTarget.dependencies.add(this.startTarget);
            }
            linkTarget(this.constraintWidget.horizontalRun.startTarget);
            linkTarget(this.constraintWidget.horizontalRun.endTarget);
        } else {
            if (relativeBegin != -1) {
                this.startTarget.targets.add(this.constraintWidget.parent.verticalRun.startTarget);
                this.constraintWidget.parent.verticalRun.startTarget.dependencies.add(this.startTarget);
                this.startTarget.margin = relativeBegin;
            } else if (relativeEnd != -1) {
                this.startTarget.targets.add(this.constraintWidget.parent.verticalRun.endTarget);
                this.constraintWidget.parent.verticalRun.endTarget.dependencies.add(this.startTarget);
                this.startTarget.margin = -relativeEnd;
            } else {
                this.startTarget.delegated = true;
                this.startTarget.targets.add(this.constraintWidget.parent.verticalRun.endTarget);
                this.constraintWidget.parent.verticalRun.endTarget.dependencies.add(this.startTarget);
            }
            linkTarget(this.constraintWidget.verticalRun.startTarget);
            linkTarget(this.constraintWidget.verticalRun.endTarget);
        }
    }

    @Override
    public void update() {
        if (((GuideWidget) constraintWidget).getOrientation() == 1) {
            constraintWidget.setPositionX(startTarget.value);
        } else {
            constraintWidget.setPositionY(startTarget.value);
        }
    }

    @Override
    public boolean isDependent() {
        return false;
    }

    @Override
    public void clear() {
        startTarget.clear();
    }

    public final void linkTarget(LayoutNode from) {
        this.startTarget.dependencies.add(from);
        from.targets.add(this.startTarget);
    }

}
