package apps.bkgonline;

public abstract class WidgetRun implements Dependency {
    public int a_4;
    public RunGroup c;
    public ConstraintWidget.DimensionBehaviour d;
    public DimensionRule e = new DimensionRule(this);
    public int f = 0;
    public boolean g = false;
    public DependencyNode h = new DependencyNode(this);
    public DependencyNode i = new DependencyNode(this);
    public b j = b.NONE;
    public ConstraintWidget b_3;

    public WidgetRun(ConstraintWidget b_3) {
        this.b_3 = b_3;
    }

    /**
     * The link is recorded on both nodes: target into node's l, node into target's k, with the
     * offset on node.
     */
    public final void b(DependencyNode node, DependencyNode target, int offset) {
        node.l.add(target);
        node.f = offset;
        target.k.add(node);
    }

    /**
     * node also depends on this run's own e and on the given dimension, scaled by factor.
     */
    public final void c(DependencyNode node, DependencyNode target, int factor,
                        DimensionRule dimension) {
        node.l.add(target);
        node.l.add(e);
        node.h = factor;
        node.i = dimension;
        target.k.add(node);
        dimension.k.add(node);
    }

    // clamps the size to the widget's bounds for the given orientation
    public final int g(int size, int orientation) {
        int result;
        if (orientation == 0) {
            int upper = this.b_3.q;
            result = Math.max(this.b_3.p, size);

            if (upper > 0)
                result = Math.min(upper, size);

            if (result != size)
                return result;
        } else {
            int upper = this.b_3.t;
            result = Math.max(this.b_3.s, size);

            if (upper > 0)
                result = Math.min(upper, size);

            if (result != size)
                return result;
        }
        return size;
    }

    /**
     * Horizontal anchors resolve through the target's f run, and top, bottom and baseline through
     * g. Unconnected anchors and other types give null.
     */
    public final DependencyNode h(ConstraintAnchor anchor) {
        ConstraintAnchor anchorTarget = anchor.d;
        if (anchorTarget == null) {
            return null;
        }

        ConstraintWidget targetWidget = anchorTarget.b_3;
        ConstraintAnchor.Type type = anchorTarget.c;
        DependencyNode node = null;
        switch (type) {
            case LEFT:
                node = targetWidget.f.h;
                break;
            case RIGHT:
                node = targetWidget.f.i;
                break;
            case TOP:
                node = targetWidget.g.h;
                break;
            case BASELINE:
                node = targetWidget.g.k;
                break;
            case BOTTOM:
                node = targetWidget.g.i;
                break;
            default:
                break;
        }
        return node;
    }

    /**
     * The run is chosen by orientation, not by anchor type, so a baseline target gives null.
     */
    public final DependencyNode i(ConstraintAnchor anchor, int orientation) {
        ConstraintAnchor target = anchor.d;
        if (target == null) {
            return null;
        }

        ConstraintWidget targetWidget = target.b_3;
        WidgetRun targetRun;
        if (orientation == 0) {
            targetRun = targetWidget.f;
        } else {
            targetRun = targetWidget.g;
        }
        DependencyNode node = null;
        switch (target.c) {
            case LEFT:
            case TOP:
                node = targetRun.h;
                break;
            case RIGHT:
            case BOTTOM:
                node = targetRun.i;
                break;
            default:
                break;
        }
        return node;
    }

    /**
     * 0 until the dimension is resolved.
     */
    public long j() {
        DependencyNode dimension = this.e;
        if (dimension.j) {
            return dimension.g;
        }
        return 0L;
    }

    public boolean k() {
        return this.g;
    }

    public final void l(int orientation, int size) {
        int type = this.a_4;
        if (type == 0) {
            this.e.d(g(size, orientation));
        } else if (type == 1) {
            int clamped = g(this.e.m, orientation);
            this.e.d(Math.min(clamped, size));
        } else if (type == 2) {
            ConstraintWidget parent = this.b_3.E();
            if (parent != null) {
                DependencyNode parentDimension = (orientation == 0 ? parent.f : parent.g).e;
                if (parentDimension.j) {
                    float factor = orientation == 0 ? this.b_3.r : this.b_3.u;
                    // Rounded to nearest: a parent of 300 with factor 0.333 gives 99.9 + 0.5,
                    // which truncates to 100.
                    int value = (int) (parentDimension.g * factor + 0.5F);
                    this.e.d(g(value, orientation));
                }
            }
        } else if (type == 3) {
            ConstraintWidget widget = this.b_3;
            WidgetRun run = widget.f;
            ConstraintWidget.DimensionBehaviour matchConstraint = ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
            // both sides depend on each other, nothing to resolve
            if (run.d == matchConstraint && run.a_4 == 3) {
                WidgetRun other = widget.g;
                if (other.d == matchConstraint && other.a_4 == 3) {
                    return;
                }
            }
            // The other axis is read: horizontal uses g, vertical uses f.
            if (orientation == 0) {
                run = widget.g;
            }
            if (run.e.j) {
                float ratio = widget.r();
                // Vertical divides and horizontal multiplies: a width of 200 with ratio 2 gives
                // height 100.
                int value = orientation == 1
                        ? (int) (run.e.g / ratio + 0.5F)
                        : (int) (ratio * run.e.g + 0.5F);
                this.e.d(value);
            }
        }
    }

    public void n(Dependency dependency, ConstraintAnchor beginAnchor,
                  ConstraintAnchor endAnchor, int orientation) {
        DependencyNode begin = h(beginAnchor);
        DependencyNode end = h(endAnchor);
        if (begin.j && end.j) {
            int startPos = begin.g + beginAnchor.b();
            int endPos = end.g - endAnchor.b();
            // Margins come off both ends: begin 0 and end 200 with margins of 10 give 10 to 190,
            // distance 180.
            int distance = endPos - startPos;
            if (!this.e.j && this.d == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                l(orientation, distance);
            }
            DependencyNode dimension = this.e;
            if (!dimension.j) {
                return;
            }
            // An exact fit is placed without bias.
            if (dimension.g == distance) {
                this.h.d(startPos);
                this.i.d(endPos);
                return;
            }
            float bias = (orientation == 0) ? this.b_3.u() : this.b_3.I();
            // Both anchors on the same node center on it and ignore margins.
            if (begin == end) {
                startPos = begin.g;
                endPos = end.g;
                bias = 0.5F;
            }
            int space = endPos - startPos - this.e.g;
            // With start 10, end 190 and size 80, space is 100. Bias 0.5 gives start 60 and end
            // 140.
            this.h.d((int) (startPos + 0.5F + space * bias));
            this.i.d(this.h.g + this.e.g);
        }
    }

    @Override
    public void a(Dependency dependency) {
    }

    public abstract void d();

    public abstract void e();

    public abstract void f();

    public abstract boolean m();

    public void o(Dependency dependency) {
    }

    public void p(Dependency dependency) {
    }

    public enum b {
        NONE,
        START,
        END,
        CENTER
    }

}
