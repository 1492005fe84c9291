package apps.bkgonline;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import androidx.core.util.Preconditions;

/** Holds the text classifier of a {@link TextView}. */
public final class TextClassifierDelegate {
  public TextClassifier textClassifier;
  public TextView textView;

  public TextClassifierDelegate(TextView textView) {
    this.textView = Preconditions.checkNotNull(textView);
  }

  /** Returns the custom text classifier if set, otherwise the one of the system. */
  public TextClassifier getTextClassifier() {
    TextClassifier textClassifier = this.textClassifier;
      if (textClassifier!=null){
          return textClassifier;
      }
      // The system service can be null; then NO_OP is returned, which gives no results.
      TextClassificationManager systemService = this.textView.getContext().getSystemService(TextClassificationManager.class);
      if (systemService != null){
          return systemService.getTextClassifier();
      }
      return TextClassifier.NO_OP;


  }

  /**
   * Setting null goes back to the system classifier.
   */
  public void setTextClassifier(TextClassifier textClassifier) {
    this.textClassifier = textClassifier;
  }
}
