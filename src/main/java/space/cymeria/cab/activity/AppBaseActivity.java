/*
 * Turns exceptions from background calls into feedback for the user. Application exceptions are
 * sorted by subtype into a toast, silence, or a jump to the login screen. I/O errors show a
 * general network message, and any other exception is dropped. Subclasses call processException
 * from the failure branch of their callbacks.
 */
package space.cymeria.cab.activity;

import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.exception.CodingException;
import space.cymeria.cab.exception.EmptyResultException;
import space.cymeria.cab.exception.RemoteException;
import space.cymeria.cabdriver.R;

public class AppBaseActivity extends BaseActivity{
	protected void processException(Exception e){
		if (e instanceof AppException){
			onAppException((AppException)e);
		}else if(e instanceof IOException){
			onIOException((IOException)e);
		}
	}
	
	private void onAppException(AppException e){
		if (e instanceof  CodingException){
			// Adding an empty string in front makes a null message show as the text "null" instead
			// of passing null to the toast.
			Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
		}else if(e instanceof  EmptyResultException){
			// TODO：add nothing to listview's footer.
		}else if(e instanceof RemoteException){
			onRemoteException((RemoteException)e);
		}else if(e instanceof AuthExpiredException){
			onAuthExpired();
		}
	}
	
	private void onRemoteException(RemoteException e){
		// Remote code 104 takes the same path as AuthExpiredException; any other code shows the
		// server's own message.
		switch(e.getErrCode()){
		case 104:	// auth expired, resign in.
			onAuthExpired();
			break;
		default:
			Toast.makeText(this, e.getErrMessage(), Toast.LENGTH_LONG).show();
			break;
		}
		
	}
	
	private void onIOException(IOException e){
		Toast.makeText(this, R.string.silly_network_msg, Toast.LENGTH_LONG).show();
	}
	
	private void onAuthExpired(){
		startActivity(new Intent(this, LoginActivity.class));
	}
}
