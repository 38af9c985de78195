/*
 * Drives AlnoliaImagePicker through Android's chooser flow. Each ShowImagePicker call starts one
 * chooser, GameHost answers it as a gallery or camera would, and the tests check the path the
 * picker reports and the message Unity receives.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alnolia.mahayodha.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.junit.Test;

public class ImagePickerTest extends GameHost {

    /**
     * Builds a picker on the test activity that reports to the Unity object Avatar, with media
     * type 0. The tests below pair picker type 1 with FinishPickingAlbum, type 2 with
     * FinishPickingFront and type 3 with FinishPickingRear.
     */
    private AlnoliaImagePicker picker(int pickerType) {
        AlnoliaImagePicker picker = new AlnoliaImagePicker();
        picker.setActivity(activity);
        picker.setListener("Avatar");
        picker.SetPickerType(pickerType);
        picker.SetMediaType(0);
        return picker;
    }

    @Test
    public void galleryPickGivesItsPathAndCancelGivesCancelled() {
        AlnoliaImagePicker picker = picker(1);
        picker.ShowImagePicker("", "");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/hero.png"))));
        assertEquals("/sdcard/DCIM/hero.png", picker.GetImagePath());

        // The same picker is reused here: a second ShowImagePicker starts a fresh chooser, and a
        // cancelled result sends Cancelled to Unity.
        picker.ShowImagePicker("", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Avatar.ImagePickerDidFinishPicking(FinishPickingAlbum)",
                "Avatar.ImagePickerDidFinishPicking(Cancelled)"), unitySent());
    }

    @Test
    public void rearCameraCaptureEndsAsThePlayersAvatar() throws Exception {
        // Giving a folder and a subfolder makes the capture end up as player_avatar.png under
        // path/avatars.
        String path = activity.getFilesDir().getPath() + "/userdata";
        AlnoliaImagePicker picker = picker(3);
        picker.ShowImagePicker(path, "avatars");
        // The camera first writes to this temporary file in the app's private files directory, and
        // other apps must not be able to write to it.
        File capture = activity.getFileStreamPath("AlnoliaCameraPluginTempImg.jpg");
        assertFalse(Files.getPosixFilePermissions(capture.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // A camera that was given an output uri answers with null data, and answerPicker writes
        // the bytes to that uri before delivering the result.
        answerPicker(null, "picture".getBytes());

        File avatar = new File(path + "/avatars/player_avatar.png");
        assertEquals(avatar.getPath(), picker.GetImagePath());
        // The avatar holds the captured bytes unchanged, even though its name ends in png.
        assertArrayEquals("picture".getBytes(), Files.readAllBytes(avatar.toPath()));
        assertEquals(Arrays.asList("Avatar.ImagePickerDidFinishPicking(FinishPickingRear)"), unitySent());
    }

    @Test
    public void frontCameraAsksForFacingOne() throws Exception {
        // Reports a front camera, so CanUseCamera has one to find for picker type 2.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        AlnoliaImagePicker picker = picker(2);
        assertTrue(picker.CanUseCamera());
        picker.ShowImagePicker("", "avatars");
        Intent camera = answerPicker(null, "selfie".getBytes());

        // The inner camera intent asks for facing 1. Reading it with a default of 0 shows that the
        // extra was really set.
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        assertEquals(Arrays.asList("Avatar.ImagePickerDidFinishPicking(FinishPickingFront)"), unitySent());
    }
}
