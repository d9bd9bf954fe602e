/*
 * Suspend lambda that writes one SharedPreferences entry for a provider and its options, in one of
 * three variants. Variants 0 and 1 store the value as a plain string. Variant 2, built by the List
 * constructor, encodes the list with the provider's listEncoder and stores it after a fixed
 * prefix. invoke makes a copy through create with the new completion and runs that copy's
 * invokeSuspend, which writes with apply and returns Unit.
 */
package unnamed;

import android.content.SharedPreferences;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SharedPrefsStringWriter extends SuspendLambda implements SuspendFunction2 {
   /**
    * Holds a String for variants 0 and 1 and a List for variant 2; create and invokeSuspend cast
    * it according to the variant.
    */
   public final Object $value;
   public final SharedPreferencesPigeonOptions $options;
   public final String $key;
   public final int $varianced;
   public final SharedPrefsProvider this$0;

   public SharedPrefsStringWriter(SharedPrefsProvider provider, SharedPreferencesPigeonOptions options, String key, String value, Continuation completion, int variant) {
      super(2, completion);
      this.$varianced = variant;
      this.this$0 = provider;
      this.$options = options;
      this.$key = key;
      this.$value = value;
   }

   /**
    * The list form, which sets the variant to 2.
    */
   public SharedPrefsStringWriter(SharedPrefsProvider provider, List values, SharedPreferencesPigeonOptions options, String key, Continuation completion) {
      super(2, completion);
      this.$varianced = 2;
      this.this$0 = provider;
      this.$value = values;
      this.$options = options;
      this.$key = key;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      int variant = this.$varianced;
      CoroutineScope coroutineScope = (CoroutineScope)scope;
      Continuation continuation = (Continuation)completion;
      // All three branches do the same thing: a fresh copy from create runs invokeSuspend with
      // Unit.
      switch (variant) {
       case 0:
			return  ((SharedPrefsStringWriter)this.create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
       case 1:
			return ((SharedPrefsStringWriter)this.create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
       default:
			return ((SharedPrefsStringWriter)this.create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
		}
   }
   @Override
   public final Continuation create(Object value, Continuation completion) {
		int variant = this.$varianced;
		Object stored = this.$value;
		SharedPrefsStringWriter copy;
		switch (variant) {
			case 0:
					String text = (String)this.$value;
					copy = new SharedPrefsStringWriter(this.this$0, this.$options, this.$key, text, completion, variant);
					break;
			case 1:
				String otherText = (String)stored;
				copy = new SharedPrefsStringWriter(this.this$0, this.$options, this.$key, otherText, completion, variant);
				break;
			default:
				List outcome = (List)stored;
				copy = new SharedPrefsStringWriter(this.this$0, (List)outcome, this.$options, this.$key, completion);
		}
		return copy;
   }
   @Override
   public final Object invokeSuspend(Object result) {
      int variant = this.$varianced;
      String key = this.$key;
      SharedPreferencesPigeonOptions options = this.$options;
      Object value = this.$value;
      SharedPrefsProvider provider = this.this$0;
      CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
      switch (variant) {
		case 0:
			// throwOnFailure rethrows when the incoming result is a failure, so nothing is written
			// in that case.
			kotlin.ResultKt.throwOnFailure(result);
			// apply schedules the write to disk asynchronously, so returning Unit does not wait
			// for it.
			SharedPrefsProvider.getPreferences(provider, options).edit().putString(key, (String)value).apply();
			return Unit.INSTANCE;
		case 1:	
			kotlin.ResultKt.throwOnFailure(result);
			SharedPrefsProvider.getPreferences(provider, options).edit().putString(key, (String)value).apply();
			return Unit.INSTANCE;
		default:
			kotlin.ResultKt.throwOnFailure(result);
			// The stored string is the fixed prefix followed directly by the listEncoder output,
			// with no separator.
			String encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".concat(((ListCodec)provider.listEncoder).encode((List)value));
			SharedPreferences prefs = SharedPrefsProvider.getPreferences(provider, options);
			prefs.edit().putString(key, encoded).apply();
			return Unit.INSTANCE;
      }
   }
}
