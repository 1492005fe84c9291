// Stand-in for Play review's package-private review service client (review.zzi) that a review callback is made for. No
// member of it is called.
package apps.bkgonline;

public interface TaskListener {
}
